/*
 * Gson-mapped reply to an auth call: an error status, an auth token, and a fingerprint token that
 * may be absent.
 */
package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus

data class UserAuthResponse(

    @SerializedName("error")
    val error:ResponseStatus,
    @SerializedName("authToken")
    val authToken:String,
    @SerializedName("fingerprint")
    val fingerprintToken:String?
)
