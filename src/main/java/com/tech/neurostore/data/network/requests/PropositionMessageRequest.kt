/*
 * Gson request body that carries free-form "text" with the sender's "phone", the target "fridge"
 * and a "lang" code, all as non-null Strings.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName

data class PropositionMessageRequest(
        @SerializedName("lang") val language: String,
        @SerializedName("fridge") val fridge: String,
        @SerializedName("phone") val phone: String,
        @SerializedName("text") val text: String
)
