package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus

/**
 * The outcome is read from error alone: 0 paid, 813 fridge unavailable.
 */
data class PaymentFridgeResponse(
    @SerializedName("error") val error: ResponseStatus
)
