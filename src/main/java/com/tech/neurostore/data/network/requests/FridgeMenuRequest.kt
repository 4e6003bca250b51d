/*
 * Gson request body for a fridge menu query built from language, fridge and phone.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName

/**
 * all defaults to false, so it is sent as false unless a caller sets it.
 */
data class FridgeMenuRequest(
    @SerializedName("lang")
    val language: String,

    @SerializedName("fridge")
    val fridge: String,

    @SerializedName("phone")
    val phone : String,

    @SerializedName("all")
    val all: Boolean = false
)
