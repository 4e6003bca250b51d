/*
 * Gson-mapped value holding an integer app_id plus key, nonce and hash strings under matching JSON
 * keys.
 */
package com.tech.neurostore.data.model

import com.google.gson.annotations.SerializedName

data class AuthHeaders(
    @SerializedName("app_id") val appId : Int,
    @SerializedName("key") val key : String,
    @SerializedName("nonce") val nonce : String,
    @SerializedName("hash") val hash : String
)
