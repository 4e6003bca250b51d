package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.HistoryEntry
import com.tech.neurostore.data.model.ResponseStatus

/**
 * One page of the history; the last page has currentPage equal to lastPage.
 */
data class HistoryResponse(
    @SerializedName("error") val error: ResponseStatus,
    @SerializedName("currentPage") val currentPage: Int,
    @SerializedName("lastPage") val lastPage: Int,
    @SerializedName("data") val data: List<HistoryEntry>
)
