/*
 * Gson-mapped data class holding four string fields read from JSON keys such as date_server and
 * critical_version.
 */
package com.tech.neurostore.data.model

import com.google.gson.annotations.SerializedName

data class AppInfo(
    @SerializedName("name") val name : String,
    @SerializedName("date_server") val dateServer : String,
    @SerializedName("date_UTC") val dateUTC : String,
    @SerializedName("critical_version") val criticalVersion : String
)
