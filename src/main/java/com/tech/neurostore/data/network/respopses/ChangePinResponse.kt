/*
 * Gson maps the "error" status and the Boolean "send" key onto this two-field reply.
 */
package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus

data class ChangePinResponse(
    @SerializedName("error") val error: ResponseStatus,
    @SerializedName("send") val isSend: Boolean
)
