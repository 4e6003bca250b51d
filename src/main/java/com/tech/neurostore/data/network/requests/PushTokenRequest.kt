/*
 * Gson request body that registers a push "token" string together with a "lang" code.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName

data class PushTokenRequest(
    @SerializedName("token") val token: String,
    @SerializedName("lang") val language: String
)
