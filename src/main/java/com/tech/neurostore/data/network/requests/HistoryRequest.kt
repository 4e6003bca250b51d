/*
 * Gson request body that pairs the language with an integer page, written as lang and page.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName

data class HistoryRequest(
    @SerializedName("lang")
    val language: String,

    @SerializedName("page")
    val page: Int
)
