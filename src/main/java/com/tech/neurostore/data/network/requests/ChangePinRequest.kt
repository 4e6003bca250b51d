/*
 * Gson request body with phone and language, written under phone and lang.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName

data class ChangePinRequest(
    @SerializedName("phone")
    val phone: String,

    @SerializedName("lang")
    val language: String
)
