/*
 * Gson request body that names one payment by its integer "id", alongside a "lang" code.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName

data class PaymentDetailRequest(
    @SerializedName("lang") val language: String,
    @SerializedName("id") val id: Int
)
