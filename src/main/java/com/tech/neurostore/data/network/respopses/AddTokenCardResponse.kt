/*
 * Holds a Gson-parsed reply: the status under "error", a flag from "is_frame" and the "url" string
 * as url3ds.
 */
package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus

data class AddTokenCardResponse(
    @SerializedName("error") val error: ResponseStatus,
    @SerializedName("is_frame") val isFrame: Boolean,
    @SerializedName("url") val url3ds: String
)
