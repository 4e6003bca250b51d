/*
 * Gson fills this reply from JSON: a ResponseStatus under "error" plus three Booleans read from
 * the keys "send", "new" and "pin_code".
 */
package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus

data class AuthResponse(
    @SerializedName("error") val error: ResponseStatus,
    @SerializedName("send") val isSend: Boolean,
    @SerializedName("new") val isNew: Boolean,
    @SerializedName("pin_code") val isHavePinCode: Boolean
)
