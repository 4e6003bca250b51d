/*
 * Gson request body with auth headers, the language, a user id and an activation code.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.AuthHeaders

/**
 * userId is an Int, so the JSON holds a number under user_id, not a string.
 */
data class UserActivateRequest (
    @SerializedName("auth")
    val authHeaders: AuthHeaders,
    @SerializedName("lang")
    val language: String,
    @SerializedName("user_id")
    val userId: Int,
    @SerializedName("activate_code")
    val activateCode: String
)
