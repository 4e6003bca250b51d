/*
 * Gson-mapped settings reply whose status, code and value are all nullable, so any of them may be
 * missing.
 */
package com.tech.neurostore.data.model

import com.google.gson.annotations.SerializedName

data class UpdateSettings(

        @SerializedName("status")
        val status:Boolean?,
        @SerializedName("code")
        val code:Int?,
        @SerializedName("value")
        val value:String?)
