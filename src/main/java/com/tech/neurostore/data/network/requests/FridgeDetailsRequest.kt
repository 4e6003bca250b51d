/*
 * Gson request body that names a fridge by its token under the fridge key.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName

data class FridgeDetailsRequest(
    @SerializedName("fridge")
    val fridgeToken: String,

    @SerializedName("lang")
    val language: String
)
