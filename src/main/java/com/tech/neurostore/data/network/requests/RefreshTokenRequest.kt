/*
 * Gson request body with a single field, so it serializes to a one-key object holding "lang".
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName

data class RefreshTokenRequest(
    @SerializedName("lang") val language: String
)
