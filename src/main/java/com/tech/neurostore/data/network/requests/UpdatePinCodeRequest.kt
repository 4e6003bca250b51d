/*
 * Gson request body that pairs a setting name (key setting) with a nested UpdatePinData (key data)
 * and the language (lang).
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.UpdatePinData

data class UpdatePinCodeRequest (
    @SerializedName("setting")
    val settingName: String,
    @SerializedName("data")
    val pinData: UpdatePinData,
    @SerializedName("lang")
    val language: String
)
