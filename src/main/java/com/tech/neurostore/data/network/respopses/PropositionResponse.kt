/*
 * Gson body of sendProposition; only the error status comes back.
 */
package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus

data class PropositionResponse(
    @SerializedName("error") val error: ResponseStatus
)
