/*
 * Gson reads "width" and "length" as strings, not numbers, and @Parcelize makes instances storable
 * in a Bundle.
 */
package com.tech.neurostore.data.network.respopses

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class Coordinate(
    @SerializedName("width") val width: String,
    @SerializedName("length") val length: String
) : Parcelable
