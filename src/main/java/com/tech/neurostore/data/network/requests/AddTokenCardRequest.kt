/*
 * Gson request body for adding a card; each property is written under its @SerializedName key, so
 * renaming a Kotlin property leaves the JSON keys unchanged.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName

data class AddTokenCardRequest(
    @SerializedName("card_number")
    val number: String,

    @SerializedName("expire_year")
    val expireYear: String,

    @SerializedName("expire_month")
    val expireMonth: String,

    @SerializedName("cvv")
    val cvv: String,

    @SerializedName("name")
    val name: String?,

    @SerializedName("description")
    val description: String?,

    @SerializedName("lang")
    val language: String
)
