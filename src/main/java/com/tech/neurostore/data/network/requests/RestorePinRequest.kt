/*
 * Gson request body holding auth headers, the language and a phone number, sent under the keys
 * auth, lang and phone.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.AuthHeaders

data class RestorePinRequest (
    @SerializedName("auth")
    val authHeaders: AuthHeaders,
    @SerializedName("lang")
    val language: String,
    @SerializedName("phone")
    val phone: String
)
