/*
 * Gson request body with phone and language; pinCode and code default to null, so callers may
 * build it without them.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName

data class AuthRequest (
    @SerializedName("phone")
    val phone : String,

    @SerializedName("lang")
    val language : String,

    @SerializedName("pin_code")
    val pinCode : Int? = null,

    @SerializedName("code")
    val code: Int? = null
)
