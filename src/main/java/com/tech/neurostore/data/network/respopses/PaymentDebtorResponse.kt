package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus

/**
 * success tells whether the debt was paid; Gson reads a missing flag as false.
 */
data class PaymentDebtorResponse(
    @SerializedName("error") val error: ResponseStatus,
    @SerializedName("success") val success: Boolean
)
