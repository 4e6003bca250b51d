/*
 * Gson body of getFridgesLocation: an error status and the Fridge entries under fridge_list.
 */
package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus

data class FridgesLocationResponse(
    @SerializedName("error") val error: ResponseStatus,
    @SerializedName("fridge_list") val fridgeList: List<Fridge>
)
