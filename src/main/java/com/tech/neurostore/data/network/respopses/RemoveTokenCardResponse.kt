/*
 * Gson-parsed reply to removing a token card, which carries only its error field.
 */
package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus

data class RemoveTokenCardResponse(
    @SerializedName("error") val error: ResponseStatus
)
