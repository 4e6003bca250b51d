/*
 * Uses the same setting and data keys as UpdatePinCodeRequest, but carries UpdateSettings and has
 * no lang field.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.UpdateSettings

data class UpdateSettingsRequest (
    @SerializedName("setting")
    val settingName: String,
    @SerializedName("data")
    val data: UpdateSettings
)
