/*
 * Gson request body for setting a new PIN. It nests AuthHeaders as a JSON object under "auth" and
 * adds the phone, its "restore_code" and the "new_pin".
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.AuthHeaders

data class RefreshPinRequest(

    @SerializedName("auth") val authHeaders: AuthHeaders,
    @SerializedName("lang") val language: String,
    @SerializedName("phone") val phone: String,
    @SerializedName("restore_code") val restoreCode: String,
    @SerializedName("new_pin") val newPin: String

)
