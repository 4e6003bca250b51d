package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus

/**
 * One Menu per category; an empty list means the fridge has nothing to show.
 */
data class FridgeMenuResponse(
    @SerializedName("error") val error: ResponseStatus,
    @SerializedName("menu_list") val menuList: List<Menu>
)
