/*
 * Gson-mapped PIN-change reply: an error status and the JSON flag send, exposed as isSmsSent.
 */
package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus

data class UserChangePinResponse(


    @SerializedName("error")
    val error:ResponseStatus,

    @SerializedName("send")
        val isSmsSent: Boolean
)
