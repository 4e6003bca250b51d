/*
 * Gson-mapped user-creation reply: an error status, the JSON flag send exposed as isSmsSent, and
 * the new user_id as an Int.
 */
package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus

data class UserCreateResponse(

        @SerializedName("error")
        val error:ResponseStatus,

        @SerializedName("send")
        val isSmsSent: Boolean,

        @SerializedName("user_id")
        val userId: Int
)
