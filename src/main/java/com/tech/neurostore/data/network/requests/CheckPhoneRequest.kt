/*
 * Gson request body that nests an AuthHeaders object under the auth key, next to language and
 * phone.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.AuthHeaders

data class CheckPhoneRequest(
    @SerializedName("auth")
    val authHeaders: AuthHeaders,

    @SerializedName("lang")
    val language: String,

    @SerializedName("phone")
    val phone: String
)
