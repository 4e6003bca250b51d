/*
 * Gson-mapped value with five string fields, where fridge_img and schema_img map to fridgeImg and
 * schemaImg.
 */
package com.tech.neurostore.data.model

import com.google.gson.annotations.SerializedName

data class Info(
    @SerializedName("name") val name : String,
    @SerializedName("address") val address : String,
    @SerializedName("location") val location : String,
    @SerializedName("fridge_img") val fridgeImg : String,
    @SerializedName("schema_img") val schemaImg : String
)
