/*
 * Gson request body that sends the card token id under the JSON key "uuid", plus a "lang" code.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName

data class PaymentDebtorRequest(
    @SerializedName("uuid") val tokenCardId: String,
    @SerializedName("lang") val language: String
)
