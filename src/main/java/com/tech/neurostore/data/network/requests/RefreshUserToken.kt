/*
 * Gson request body that nests AuthHeaders under "auth" and adds the "fingerprint", "phone" and
 * "lang" strings, all non-null in Kotlin.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.AuthHeaders

data class RefreshUserToken(

    @SerializedName("auth") val authHeaders: AuthHeaders,
    @SerializedName("lang") val language: String,
    @SerializedName("fingerprint") val fingerprint: String,
    @SerializedName("phone") val phone: String

)
