/*
 * Holds the JSON reply that Gson parses for a PIN refresh, and renames the activated and
 * fingerprint keys to status and fingerprintToken.
 */
package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus

data class RefreshPinResponse(
    @SerializedName("error") val error: ResponseStatus,
    @SerializedName("activated") val status: Boolean,
    @SerializedName("authToken") val authToken: String,
    @SerializedName("fingerprint") val fingerprintToken: String,
)
