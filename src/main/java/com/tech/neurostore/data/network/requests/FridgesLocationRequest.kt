/*
 * Gson request body carrying only the language, under the lang key.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName

data class FridgesLocationRequest(
    @SerializedName("lang")
    val language: String
)
