/*
 * Gson maps a token refresh reply into this class, reading the snake_case access_token and
 * expires_in keys.
 */
package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus

data class RefreshTokenResponse(
    @SerializedName("error") val error: ResponseStatus,
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("expires_in") val expiresIn: Long,
)
