/*
 * Gson fills id, name and img from JSON, and @Parcelize generates the Parcelable code so instances
 * can be put into a Bundle.
 */
package com.tech.neurostore.data.network.respopses

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class Category(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("img") val img: String
) : Parcelable
