package com.tech.neurostore.data.network.respopses

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Parcelable so it can go in a Bundle; one category with its products.
 */
@Parcelize
data class Menu(
    @SerializedName("category") val category: Category,
    @SerializedName("products") val productsList: List<Product>
) : Parcelable
