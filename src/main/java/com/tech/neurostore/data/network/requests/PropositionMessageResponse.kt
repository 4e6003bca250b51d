/*
 * Shape that Gson reads from a server reply, exposing only its "error" field as a ResponseStatus.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus

data class PropositionMessageResponse(
    @SerializedName("error") val error: ResponseStatus
)
