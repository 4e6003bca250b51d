/*
 * Gson request body with the JSON keys auth, lang and phone; unlike the create request, it sends
 * no PIN value.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.AuthHeaders

data class UserChangePinRequest(
    @SerializedName("auth")
    val authHeaders: AuthHeaders,
    @SerializedName("lang")
    val language: String,
    @SerializedName("phone")
    val phone: String
)
