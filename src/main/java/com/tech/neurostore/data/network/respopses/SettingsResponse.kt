/*
 * Gson reads the settings reply into this class: an error, a pin_code flag, a lang string and a
 * firebase_token string.
 */
package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus

data class SettingsResponse(
    @SerializedName("error") val error: ResponseStatus,
    @SerializedName("pin_code") val pinCode: Boolean,
    @SerializedName("lang") val lang: String,
    @SerializedName("firebase_token") val firebaseToken: String,
)
