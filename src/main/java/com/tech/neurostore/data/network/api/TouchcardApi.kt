/*
 * Declares a second Retrofit contract for user accounts, PIN changes and saved token cards, where
 * every call is a suspend POST with no headers. Paths without a leading slash are appended to the
 * base URL's path, while the one with a slash resolves from the host root, so the two kinds reach
 * different locations when the base URL has a path.
 */
package com.tech.neurostore.data.network.api

import com.tech.neurostore.data.network.requests.CheckPhoneRequest
import com.tech.neurostore.data.network.requests.RefreshPinRequest
import com.tech.neurostore.data.network.requests.RefreshUserToken
import com.tech.neurostore.data.network.requests.RemoveTokenCardRequest
import com.tech.neurostore.data.network.requests.RestorePinRequest
import com.tech.neurostore.data.network.requests.TokenCardCreateRequest
import com.tech.neurostore.data.network.requests.TokenCardListRequest
import com.tech.neurostore.data.network.requests.UserActivateRequest
import com.tech.neurostore.data.network.requests.UserAuthRequest
import com.tech.neurostore.data.network.requests.UserChangePinRequest
import com.tech.neurostore.data.network.requests.UserCreateRequest
import com.tech.neurostore.data.network.respopses.RefreshPinResponse
import com.tech.neurostore.data.network.respopses.RemoveTokenCardResponse
import com.tech.neurostore.data.network.respopses.RestorePinResponse
import com.tech.neurostore.data.network.respopses.TokenCardCreateResponse
import com.tech.neurostore.data.network.respopses.TokenCardListResponse
import com.tech.neurostore.data.network.respopses.UserActivateResponse
import com.tech.neurostore.data.network.respopses.UserAuthResponse
import com.tech.neurostore.data.network.respopses.UserChangePinResponse
import com.tech.neurostore.data.network.respopses.UserCreateResponse

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface TouchcardApi {

    /**
     * checkPhoneNumber, authUser and refreshUserToken all post to user/auth and all parse the
     * reply as UserAuthResponse; they differ only in the request body class.
     */
    @POST("user/auth")
    suspend fun checkPhoneNumber(
        @Body request: CheckPhoneRequest
    ): Response<UserAuthResponse>

    @POST("user/create")
    suspend fun createUser(
        @Body request: UserCreateRequest
    ): Response<UserCreateResponse>

    /**
     * activateUser and refreshPin share user/updateinfo, as restorePin and changePin share
     * user/changepin, each with distinct request and response classes.
     */
    @POST("user/updateinfo")
    suspend fun activateUser(
        @Body request: UserActivateRequest
    ): Response<UserActivateResponse>

    @POST("user/auth")
    suspend fun authUser(
        @Body request: UserAuthRequest
    ): Response<UserAuthResponse>

    @POST("tokenCard/create")
    suspend fun createTokenCard(
        @Body request: TokenCardCreateRequest
    ): Response<TokenCardCreateResponse>

    /**
     * The only path here with a leading slash; it shares TokenCardListRequest and
     * TokenCardListResponse with NeuroshopApi.getTokenCardList.
     */
    @POST("/tokenCard/getList")
    suspend fun getListTokenCard(
        @Body body: TokenCardListRequest
    ): Response<TokenCardListResponse>

    /**
     * Uses the same RemoveTokenCardRequest and RemoveTokenCardResponse as
     * NeuroshopApi.removeTokenCard.
     */
    @POST("tokenCard/remove")
    suspend fun removeTokenCard(
        @Body body: RemoveTokenCardRequest
    ): Response<RemoveTokenCardResponse>

    @POST("user/updateinfo")
    suspend fun refreshPin(
        @Body request: RefreshPinRequest
    ): Response<RefreshPinResponse>

    /**
     * Returns the RestorePinResponse class also used by NeuroshopApi.restorePin.
     */
    @POST("user/changepin")
    suspend fun restorePin(
        @Body request: RestorePinRequest
    ): Response<RestorePinResponse>

    @POST("user/auth")
    suspend fun refreshUserToken(
        @Body request: RefreshUserToken
    ): Response<UserAuthResponse>

    @POST("user/changepin")
    suspend fun changePin(
        @Body request: UserChangePinRequest
    ): Response<UserChangePinResponse>

}
