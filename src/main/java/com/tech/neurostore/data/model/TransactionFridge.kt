/*
 * Gson-mapped token, name and nullable logo, held in var properties that can still be changed
 * after parsing.
 */
package com.tech.neurostore.data.model

import com.google.gson.annotations.SerializedName

data class TransactionFridge(

        @SerializedName("token")
        var token: String,

        @SerializedName("name")
        var name: String,

        @SerializedName("logo")
        var logo: String?
)
