/*
 * Gson request body that sends auth data, language, PIN code and phone number together.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.AuthHeaders

/**
 * The SerializedName keys, not the Kotlin property names, set the JSON sent, so pinCode goes out
 * as pin.
 */
data class UserCreateRequest(
    @SerializedName("auth")
    val authHeaders: AuthHeaders,
    @SerializedName("lang")
    val language: String,
    @SerializedName("pin")
    val pinCode: String,
    @SerializedName("phone")
    val phone: String
)
