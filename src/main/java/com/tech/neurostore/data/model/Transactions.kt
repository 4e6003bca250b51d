/*
 * One Gson-mapped transaction entry: integer id, status and amount, a date kept as raw text, and a
 * receipt that may be null.
 */
package com.tech.neurostore.data.model

import com.google.gson.annotations.SerializedName

data class Transactions(
        @SerializedName("id")
        val id: Int,
        @SerializedName("status")
        val status: Int,
        @SerializedName("amount")
        val amount: Int,
        @SerializedName("date")
        val date: String,
        @SerializedName("receipt")
        val receipt: String?

)
