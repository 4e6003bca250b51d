/*
 * A slug and link pair parsed by Gson, and @Parcelize lets instances go into a Bundle or Intent.
 */
package com.tech.neurostore.data.network.respopses

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class CertificateInfo(
    @SerializedName("slug") val slug: String,
    @SerializedName("link") val link: String
) : Parcelable
