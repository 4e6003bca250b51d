/*
 * Has the same shape as TokenCardListRequest: only the language, sent under the key lang.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName

data class UserBonusRequest (
    @SerializedName("lang")
    val language: String
)
