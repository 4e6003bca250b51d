/*
 * Declares the Retrofit contract for the store backend: each suspend method maps to one HTTP call
 * whose JSON body and reply are the request and response classes in its signature. Calls return
 * Retrofit's Response wrapper, so HTTP error statuses arrive as unsuccessful responses for the
 * caller to inspect instead of as exceptions, while transport failures still throw. Most calls
 * take the Authorization header as a plain string, which is sent exactly as passed. Several
 * methods share one path and differ only in the body sent and the class the reply is parsed into.
 */
package com.tech.neurostore.data.network.api

import com.tech.neurostore.data.model.AppInfo
import com.tech.neurostore.data.network.requests.AddTokenCardRequest
import com.tech.neurostore.data.network.requests.AuthRequest
import com.tech.neurostore.data.network.requests.CertificatesRequest
import com.tech.neurostore.data.network.requests.ChangePinRequest
import com.tech.neurostore.data.network.requests.ForgotPinRequest
import com.tech.neurostore.data.network.requests.FridgeDetailsRequest
import com.tech.neurostore.data.network.requests.FridgeMenuRequest
import com.tech.neurostore.data.network.requests.FridgesLocationRequest
import com.tech.neurostore.data.network.requests.HistoryRequest
import com.tech.neurostore.data.network.requests.PaymentDebtorRequest
import com.tech.neurostore.data.network.requests.PaymentDetailRequest
import com.tech.neurostore.data.network.requests.PaymentFridgeRequest
import com.tech.neurostore.data.network.requests.PropositionMessageRequest
import com.tech.neurostore.data.network.requests.PropositionMessageResponse
import com.tech.neurostore.data.network.requests.PropositionRequest
import com.tech.neurostore.data.network.requests.PushTokenRequest
import com.tech.neurostore.data.network.requests.RefreshTokenRequest
import com.tech.neurostore.data.network.requests.RemoveTokenCardRequest
import com.tech.neurostore.data.network.requests.TokenCardListRequest
import com.tech.neurostore.data.network.requests.UpdatePinCodeRequest
import com.tech.neurostore.data.network.requests.UpdateSettingsRequest
import com.tech.neurostore.data.network.requests.UserBonusRequest
import com.tech.neurostore.data.network.requests.UserStateRequest
import com.tech.neurostore.data.network.requests.ValidationFridgeRequest
import com.tech.neurostore.data.network.respopses.AddTokenCardResponse
import com.tech.neurostore.data.network.respopses.AuthResponse
import com.tech.neurostore.data.network.respopses.AuthWithCodeResponse
import com.tech.neurostore.data.network.respopses.AuthWithPinResponse
import com.tech.neurostore.data.network.respopses.CertificatesResponse
import com.tech.neurostore.data.network.respopses.ChangePinResponse
import com.tech.neurostore.data.network.respopses.ForgotPinResponse
import com.tech.neurostore.data.network.respopses.FridgeDetailsResponse
import com.tech.neurostore.data.network.respopses.FridgeMenuResponse
import com.tech.neurostore.data.network.respopses.FridgesLocationResponse
import com.tech.neurostore.data.network.respopses.HistoryResponse
import com.tech.neurostore.data.network.respopses.NewPinResponse
import com.tech.neurostore.data.network.respopses.PaymentDebtorResponse
import com.tech.neurostore.data.network.respopses.PaymentDetailResponse
import com.tech.neurostore.data.network.respopses.PaymentFridgeResponse
import com.tech.neurostore.data.network.respopses.PropositionResponse
import com.tech.neurostore.data.network.respopses.PushTokenResponse
import com.tech.neurostore.data.network.respopses.RefreshTokenResponse
import com.tech.neurostore.data.network.respopses.RemoveTokenCardResponse
import com.tech.neurostore.data.network.respopses.RestorePinResponse
import com.tech.neurostore.data.network.respopses.SettingsResponse
import com.tech.neurostore.data.network.respopses.TokenCardListResponse
import com.tech.neurostore.data.network.respopses.UpdatePinCodeResponse
import com.tech.neurostore.data.network.respopses.UpdateSettingsResponse
import com.tech.neurostore.data.network.respopses.UserBonusResponse
import com.tech.neurostore.data.network.respopses.UserStateResponse
import com.tech.neurostore.data.network.respopses.ValidationFridgeResponse

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Every path here begins with a slash, so Retrofit resolves it from the host root of the base URL
 * and drops any path segment the base URL carries.
 */
interface NeuroshopApi {

    /**
     * Five methods post an AuthRequest to the same login path with no token; the reply is decoded
     * into whichever response class the called method declares, so the caller must pick the method
     * whose class matches the reply it expects.
     */
    @POST("/api2/auth/login")
    suspend fun checkUser(
        @Body request: AuthRequest
    ): Response<AuthResponse>

    @POST("/api2/auth/login")
    suspend fun authWithCode(
        @Body request: AuthRequest
    ): Response<AuthWithCodeResponse>

    @POST("/api2/auth/login")
    suspend fun authWithPin(
        @Body request: AuthRequest
    ): Response<AuthWithPinResponse>

    @POST("/api2/auth/login")
    suspend fun restorePin(
        @Body request: AuthRequest
    ): Response<RestorePinResponse>

    @POST("/api2/auth/login")
    suspend fun updateNewPin(
        @Body request: AuthRequest
    ): Response<NewPinResponse>

    /**
     * The token is used as the raw Authorization value with no prefix added, so any scheme such as
     * Bearer must already be part of the string.
     */
    @POST("/api2/fridge/validate")
    suspend fun validateFridge(
        @Header("Authorization") userToken: String,
        @Body request: ValidationFridgeRequest
    ): Response<ValidationFridgeResponse>



    @POST("/api2/fridge/certificate/info")
    suspend fun getCertificates(
        @Header("Authorization") userToken: String,
        @Body request: CertificatesRequest
    ): Response<CertificatesResponse>

    @POST("/api2/fridge/product/menu")
    suspend fun getFridgeMenu(
        @Header("Authorization") userToken: String,
        @Body request: FridgeMenuRequest
    ): Response<FridgeMenuResponse>

    /**
     * Posts to detailsAll, while getFridgeDetails below posts to details; the two use different
     * request and response classes.
     */
    @POST("/api2/fridge/detailsAll")
    suspend fun getFridgesLocation(
        @Header("Authorization") userToken: String,
        @Body request: FridgesLocationRequest
    ): Response<FridgesLocationResponse>

    @POST("/api2/fridge/details")
    suspend fun getFridgeDetails(
        @Header("Authorization") userToken: String,
        @Body request: FridgeDetailsRequest
    ): Response<FridgeDetailsResponse>

    @POST("/api2/fridge/product/add/proposition")
    suspend fun sendProposition(
        @Header("Authorization") userToken: String,
        @Body request: PropositionRequest
    ): Response<PropositionResponse>

    /**
     * Uses the add/new/proposition path rather than sendProposition's add/proposition, and its
     * response class is imported from the requests package, not respopses.
     */
    @POST("/api2/fridge/product/add/new/proposition")
    suspend fun sendMessageProposition(
        @Header("Authorization") userToken: String,
        @Body request: PropositionMessageRequest
    ): Response<PropositionMessageResponse>

    /**
     * Because the result is a Response, a payment the server rejects with a non-2xx status comes
     * back as a value; check isSuccessful and errorBody before reading body.
     */
    @POST("/api2/fridge/payment")
    suspend fun paymentFridge(
        @Header("Authorization") userToken: String,
        @Body request: PaymentFridgeRequest
    ): Response<PaymentFridgeResponse>



    @POST("/api2/user/getState")
    suspend fun getUserState(
        @Header("Authorization") token: String,
        @Body request: UserStateRequest
    ): Response<UserStateResponse>

    @POST("/api2/user/balance")
    suspend fun getUserBonus(
        @Header("Authorization") token: String,
        @Body request: UserBonusRequest
    ): Response<UserBonusResponse>

    /**
     * The current token goes in the header, named oldToken, alongside a RefreshTokenRequest body.
     */
    @POST("/api2/auth/refresh")
    suspend fun refreshToken(
        @Header("Authorization") oldToken: String,
        @Body request: RefreshTokenRequest
    ): Response<RefreshTokenResponse>

    /**
     * TokenCardListRequest and TokenCardListResponse are also used by
     * TouchcardApi.getListTokenCard, so changing their fields affects both services.
     */
    @POST("/api2/user/tokenize/list")
    suspend fun getTokenCardList(
        @Header("Authorization") token: String,
        @Body request: TokenCardListRequest
    ): Response<TokenCardListResponse>

    @POST("/api2/user/tokenize/create")
    suspend fun addTokenCard(
        @Header("Authorization") token: String,
        @Body request: AddTokenCardRequest
    ): Response<AddTokenCardResponse>

    /**
     * Shares RemoveTokenCardRequest and RemoveTokenCardResponse with TouchcardApi.removeTokenCard.
     */
    @POST("/api2/user/tokenize/delete")
    suspend fun removeTokenCard(
        @Header("Authorization") userToken: String,
        @Body request: RemoveTokenCardRequest
    ): Response<RemoveTokenCardResponse>

    @POST("/api2/transaction/history")
    suspend fun getPaymentHistory(
        @Header("Authorization") userToken: String,
        @Body request: HistoryRequest
    ): Response<HistoryResponse>

    @POST("/api2/transaction/getDetails")
    suspend fun getPaymentDetail(
        @Header("Authorization") userToken: String,
        @Body request: PaymentDetailRequest
    ): Response<PaymentDetailResponse>

    @POST("/api2/user/debt/pay")
    suspend fun paymentDebtor(
        @Header("Authorization") userToken: String,
        @Body request: PaymentDebtorRequest
    ): Response<PaymentDebtorResponse>



    /**
     * forgotPin and changePin both post to the forgotPin path without a token; they differ only in
     * the body class sent and the reply class parsed.
     */
    @POST("/api2/auth/forgotPin")
    suspend fun forgotPin(
        @Body request: ForgotPinRequest
    ): Response<ForgotPinResponse>

    @POST("/api2/auth/forgotPin")
    suspend fun changePin(
        @Body request: ChangePinRequest
    ): Response<ChangePinResponse>



    /**
     * Unlike the /api2 calls, this path sits directly at the host root.
     */
    @POST("/sendTokenToServer")
    suspend fun sendPushToken(
        @Header("Authorization") token: String,
        @Body request: PushTokenRequest
    ): Response<PushTokenResponse>



    /**
     * Declares no body parameter; only the Authorization header is supplied.
     */
    @POST("/api2/user/getSettings")
    suspend fun getSettings(
        @Header("Authorization") userToken :String
    ): Response<SettingsResponse>

    /**
     * updateSettings and updatePinCode post to the same updateSettings path, each with its own
     * request and response class.
     */
    @POST("/api2/user/updateSettings")
    suspend fun updateSettings(
        @Header("Authorization") token: String,
        @Body request: UpdateSettingsRequest
    ): Response<UpdateSettingsResponse>

    @POST("/api2/user/updateSettings")
    suspend fun updatePinCode(
        @Header("Authorization") token: String,
        @Body request: UpdatePinCodeRequest
    ): Response<UpdatePinCodeResponse>

    /**
     * The only GET and the only call under /api rather than /api2; it takes no header or body and
     * parses straight into the AppInfo model.
     */
    @GET("/api/info")
    suspend fun getAppInfo(): Response<AppInfo>




}
