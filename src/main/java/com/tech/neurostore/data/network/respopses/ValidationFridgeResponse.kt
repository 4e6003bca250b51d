/*
 * Gson-mapped fridge validation reply: an error status, the validate flag and an amount; Gson
 * bypasses Kotlin's null checks, so a missing key leaves false or 0.
 */
package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus

data class ValidationFridgeResponse(

        @SerializedName("error")
        val error: ResponseStatus,

        @SerializedName("validate")
        val validate: Boolean,

        @SerializedName("amount")
        val amount: Int
)
