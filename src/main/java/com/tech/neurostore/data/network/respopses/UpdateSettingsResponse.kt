/*
 * Gson-parsed reply to a settings update, which carries only its error field.
 */
package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus

data class UpdateSettingsResponse(
    @SerializedName("error") val error: ResponseStatus
)
