/*
 * Gson request body with phone and language, the same JSON shape as ChangePinRequest.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName

data class ForgotPinRequest(
    @SerializedName("phone")
    val phone: String,

    @SerializedName("lang")
    val language: String
)
