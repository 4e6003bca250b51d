/*
 * Gson request body that pairs a fridge identifier with a card token id, which is serialized as
 * "token_card_uuid", plus "lang".
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName

data class PaymentFridgeRequest(
        @SerializedName("fridge") val fridge: String,
        @SerializedName("token_card_uuid") val tokenCardId: String,
        @SerializedName("lang") val language: String
)
