package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus

/**
 * Same fields and keys as RestorePinResponse: access_token and expires_in.
 */
data class NewPinResponse(
    @SerializedName("error") val error: ResponseStatus,
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("expires_in") val expiresIn: Long,
)
