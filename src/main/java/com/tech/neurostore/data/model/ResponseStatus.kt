/*
 * Gson-mapped status reply holding an integer code and a message, both declared non-null.
 */
package com.tech.neurostore.data.model

import com.google.gson.annotations.SerializedName

data class ResponseStatus(
        @SerializedName("code")
val code:Int,
@SerializedName("message")
val message: String
)
