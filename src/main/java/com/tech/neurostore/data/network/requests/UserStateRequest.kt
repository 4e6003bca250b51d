/*
 * The smallest request body here: Gson sends only the language, under the JSON key lang.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName

data class UserStateRequest(
    @SerializedName("lang")
    val language: String
)
