package com.tech.neurostore.data.network.respopses

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Parcelable so it can go in a Bundle. Price and weight are kept as the server's text and only
 * shown through string formats.
 */
@Parcelize
data class Product(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("img") val img: String,
    @SerializedName("price") val price: String,
    @SerializedName("weight") val weight: String,
    @SerializedName("description") val description: String,
    @SerializedName("voice") val voice: Voice
) : Parcelable
