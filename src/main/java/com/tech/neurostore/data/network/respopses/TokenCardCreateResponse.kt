/*
 * Reply to creating a token card, parsed by Gson, holding an error and the url3ds string.
 */
package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus

data class TokenCardCreateResponse(
    @SerializedName("error") val error: ResponseStatus,
    @SerializedName("url3ds") val url3ds: String
)
