/*
 * Gson request body with a uuid and the language, which is sent under the key lang.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName

data class RemoveTokenCardRequest (

    @SerializedName("uuid")
    val uuid: String,
    @SerializedName("lang")
    val language: String
)
