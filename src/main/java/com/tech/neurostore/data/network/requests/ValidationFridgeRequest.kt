/*
 * Gson request body that pairs a fridge token, sent under the key fridge, with the language under
 * lang.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName

data class ValidationFridgeRequest(
    @SerializedName("fridge")
    val fridgeToken: String,
    @SerializedName("lang")
    val language: String
)
