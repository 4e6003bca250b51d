/*
 * Gson request body with auth headers, an auth token, the language, a card name and description,
 * and a nested BillingCard.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.AuthHeaders
import com.tech.neurostore.data.model.BillingCard

/**
 * Some JSON keys differ from the property names: cardName is sent as name_card, cardDescription as
 * desc_card and cardData as billing.
 */
data class TokenCardCreateRequest (
    @SerializedName("auth")
    val authHeaders: AuthHeaders,
    @SerializedName("authToken")
    val authToken: String,
    @SerializedName("lang")
    val language: String,
    @SerializedName("name_card")
    val cardName: String,
    @SerializedName("desc_card")
    val cardDescription: String,
    @SerializedName("billing")
    val cardData: BillingCard
)
