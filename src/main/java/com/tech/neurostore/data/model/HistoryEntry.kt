/*
 * Gson-mapped record with mutable fields, where the JSON key date fills createdAt and fridge nests
 * a TransactionFridge.
 */
package com.tech.neurostore.data.model

import com.google.gson.annotations.SerializedName

data class HistoryEntry(
    @SerializedName("id") var id : Int,
    @SerializedName("status") var status : Int,
    @SerializedName("amount") var amount : Long,
    @SerializedName("date") var createdAt : String,
    @SerializedName("fridge") var fridge : TransactionFridge
)
