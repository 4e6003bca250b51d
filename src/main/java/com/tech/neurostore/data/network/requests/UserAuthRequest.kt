/*
 * Gson request body with auth headers, the language, a phone number and an optional pin code.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.AuthHeaders

/**
 * pinCode is nullable, so a request can be built with a phone number but no pin.
 */
data class UserAuthRequest (
    @SerializedName("auth")
    val authHeaders: AuthHeaders,
    @SerializedName("lang")
    val language: String,
    @SerializedName("pin")
    val pinCode: String?,
    @SerializedName("phone")
    val phone: String
)
