/*
 * Activation reply parsed by Gson, with the same four keys as RefreshPinResponse; activated maps
 * to status and fingerprint to fingerprintToken.
 */
package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus

data class UserActivateResponse(
    @SerializedName("error") val error: ResponseStatus,
    @SerializedName("activated") val status: Boolean,
    @SerializedName("authToken") val authToken: String,
    @SerializedName("fingerprint") val fingerprintToken: String,
)
