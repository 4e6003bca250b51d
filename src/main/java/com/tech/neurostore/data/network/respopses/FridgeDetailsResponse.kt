/*
 * Gson body of getFridgeDetails: the error status plus the Info block read from "info".
 */
package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.Info
import com.tech.neurostore.data.model.ResponseStatus

data class FridgeDetailsResponse(
    @SerializedName("error") val error: ResponseStatus,
    @SerializedName("info") val info: Info
)
