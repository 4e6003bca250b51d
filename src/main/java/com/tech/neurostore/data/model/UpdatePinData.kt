/*
 * Gson-mapped result of a PIN update: a success flag and an optional integer code.
 */
package com.tech.neurostore.data.model

import com.google.gson.annotations.SerializedName

data class UpdatePinData(
        @SerializedName("status")
        val status: Boolean,
        @SerializedName("code")
        val code:Int?)
