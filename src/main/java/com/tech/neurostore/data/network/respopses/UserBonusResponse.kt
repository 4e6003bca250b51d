/*
 * Gson-mapped reply carrying a ResponseStatus under the JSON key error and a Bonus under the key
 * bonus.
 */
package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.Bonus
import com.tech.neurostore.data.model.ResponseStatus

data class UserBonusResponse(

        @SerializedName("error")
        val error:ResponseStatus,

        @SerializedName("bonus")
        val bonus:Bonus
)
