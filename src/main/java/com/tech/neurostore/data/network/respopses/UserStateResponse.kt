/*
 * Gson-mapped reply holding an error status and the Int fields state and amount, read directly
 * from the matching JSON keys.
 */
package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus

data class UserStateResponse(

        @SerializedName("error")
        val error: ResponseStatus,

        @SerializedName("state")
        val state:Int,

        @SerializedName("amount")
        val amount:Int

)
