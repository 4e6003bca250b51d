/*
 * Gson reads the "error" status, the "access_token" string and the "expires_in" number, held as a
 * Long, into one reply.
 */
package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus

data class AuthWithCodeResponse(
    @SerializedName("error") val error: ResponseStatus,
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("expires_in") val expiresIn: Long,
)
