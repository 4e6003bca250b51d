package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus

/**
 * Only the error status is carried; the SMS code goes out by the server.
 */
data class ForgotPinResponse(
    @SerializedName("error") val error: ResponseStatus
)
