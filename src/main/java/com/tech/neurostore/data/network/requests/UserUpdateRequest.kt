/*
 * A sealed hierarchy of user update bodies, which holds one variant for activating a user.
 */
package com.tech.neurostore.data.network.requests

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.AuthHeaders

sealed class UserUpdateRequest {
    /**
     * userId is an Int, so Gson writes it as a JSON number under user_id, while the activation
     * code stays a string.
     */
    data class ActivateUser(
        @SerializedName("auth")
        val authHeaders: AuthHeaders,
        @SerializedName("lang")
        val language: String,
        @SerializedName("user_id")
        val userId: Int,
        @SerializedName("activate_code")
        val activateCode: String
    ) : UserUpdateRequest()
}
