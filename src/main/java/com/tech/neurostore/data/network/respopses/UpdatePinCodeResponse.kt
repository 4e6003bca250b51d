/*
 * Gson-parsed reply to a PIN code update, which carries only its error field.
 */
package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus

data class UpdatePinCodeResponse(
    @SerializedName("error") val error: ResponseStatus
)
