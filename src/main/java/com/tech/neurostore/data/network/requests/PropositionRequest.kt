/*
 * Gson request body that lists chosen products by integer ids under "product_ids", together with
 * "fridge", "phone" and "lang".
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName

data class PropositionRequest(
    @SerializedName("lang") val language: String,
    @SerializedName("fridge") val fridge: String,
    @SerializedName("phone") val phone: String,
    @SerializedName("product_ids") val productsId: List<Int>
)
