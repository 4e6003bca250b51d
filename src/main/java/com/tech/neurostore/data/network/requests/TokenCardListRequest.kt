/*
 * Gson request body with one field, the language, sent under the key lang.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName

data class TokenCardListRequest (
    @SerializedName("lang")
    val language: String
)
