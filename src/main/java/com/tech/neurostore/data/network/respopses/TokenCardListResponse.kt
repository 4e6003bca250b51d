/*
 * Gson fills this class from a card list reply; total is a var, so it can be reassigned after
 * parsing, unlike the other fields.
 */
package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ItemTokenCard
import com.tech.neurostore.data.model.ResponseStatus

data class TokenCardListResponse(
    @SerializedName("error") val error: ResponseStatus,
    @SerializedName("total") var total: Int,
    @SerializedName("cards") val cardList: List<ItemTokenCard>
)
