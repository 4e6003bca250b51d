/*
 * Gson reads the "error" status and the JSON array under "info" as a list of CertificateInfo
 * entries.
 */
package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus

data class CertificatesResponse(
    @SerializedName("error") val error: ResponseStatus,
    @SerializedName("info") val certificateList: List<CertificateInfo>
)
