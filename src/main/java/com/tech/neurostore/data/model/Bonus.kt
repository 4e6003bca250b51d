package com.tech.neurostore.data.model

import com.google.gson.annotations.SerializedName

/**
 * The bonus balance of UserBonusResponse; nothing reads it yet.
 */
data class Bonus(
    @SerializedName("amount") val amount: Int
)
