/*
 * Gson-mapped holder of card number, expiry date and CVV, each kept as a string.
 */
package com.tech.neurostore.data.model

import com.google.gson.annotations.SerializedName

data class BillingCard(
    @SerializedName("card_number") val cardNumber: String,
    @SerializedName("expiry_date") val expiryDate: String,
    @SerializedName("cvv") val cvv: String
)
