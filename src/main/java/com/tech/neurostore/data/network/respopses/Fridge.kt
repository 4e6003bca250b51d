package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName

/**
 * uuid is the fridge token sent back as "fridge" in the fridge requests.
 */
data class Fridge(
    @SerializedName("uuid") val uuid: String,
    @SerializedName("name") val name: String,
    @SerializedName("address") val address: String,
    @SerializedName("is_active") val isActive: Boolean,
    @SerializedName("discount") val discount: Discount,
    @SerializedName("coordinate") val coordinate: Coordinate
)
