package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName

/**
 * A value of 0 means no sale; limited is the validity text shown as is.
 */
data class Discount(
    @SerializedName("value") val value: Int,
    @SerializedName("title") val title: String,
    @SerializedName("description") val description: String,
    @SerializedName("limited") val limited: String
)
