/*
 * Wraps PreferencesStore and the two Retrofit APIs in one object for the view models. The local
 * getters and setters pass straight through to prefs, except the favorite card and the push
 * message, which Gson turns into JSON strings and back. Each network method builds its request at
 * call time from getLanguage(), prefs.authToken and, for the fridge menu and proposition calls,
 * prefs.phoneLogin, so any value set through this class reaches the next request. The Response
 * comes back without any check of its status or body. The card service call signs its own headers,
 * and partner and support texts go out through a plain OkHttp call to a message sink.
 */
package com.tech.neurostore.data

import com.google.gson.Gson
import com.tech.neurostore.data.cache.CacheStore
import com.tech.neurostore.data.model.AppInfo
import com.tech.neurostore.data.model.AuthHeaders
import com.tech.neurostore.data.model.ItemTokenCard
import com.tech.neurostore.data.model.PushFridge
import com.tech.neurostore.data.model.UpdatePinData
import com.tech.neurostore.data.model.UpdateSettings
import com.tech.neurostore.data.network.api.NeuroshopApi
import com.tech.neurostore.data.network.api.TouchcardApi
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
import com.tech.neurostore.data.network.requests.RefreshTokenRequest
import com.tech.neurostore.data.network.requests.RemoveTokenCardRequest
import com.tech.neurostore.data.network.requests.TokenCardListRequest
import com.tech.neurostore.data.network.requests.UpdatePinCodeRequest
import com.tech.neurostore.data.network.requests.UpdateSettingsRequest
import com.tech.neurostore.data.network.requests.UserActivateRequest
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
import com.tech.neurostore.data.network.respopses.RefreshTokenResponse
import com.tech.neurostore.data.network.respopses.RemoveTokenCardResponse
import com.tech.neurostore.data.network.respopses.RestorePinResponse
import com.tech.neurostore.data.network.respopses.SettingsResponse
import com.tech.neurostore.data.network.respopses.TokenCardListResponse
import com.tech.neurostore.data.network.respopses.UpdatePinCodeResponse
import com.tech.neurostore.data.network.respopses.UpdateSettingsResponse
import com.tech.neurostore.data.network.respopses.UserActivateResponse
import com.tech.neurostore.data.network.respopses.UserBonusResponse
import com.tech.neurostore.data.network.respopses.UserStateResponse
import com.tech.neurostore.data.network.respopses.ValidationFridgeResponse
import com.tech.neurostore.data.preferences.PreferencesStore
import com.tech.neurostore.utils.toMD5
import java.io.IOException
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Response

/**
 * Local state lives in PreferencesStore; network calls build their requests from the stored phone,
 * token and language and return the Retrofit Response for the view models to check.
 */
class Repository(
    private val neuroshopApi: NeuroshopApi,
    private val touchcardApi: TouchcardApi,
    private val prefs: PreferencesStore,
    private val cache: CacheStore
) {

    /**
     * One instance serves every save and get pair below. Gson matches stored JSON to fields by
     * name, so renaming a serialized field of ItemTokenCard or PushFridge leaves that field null
     * or zero when data saved earlier is read.
     */
    private val gson = Gson()

    // Plain client for the message sink, which has no Retrofit API
    private val sinkClient by lazy { OkHttpClient() }

    // ---- Local state ----

    fun getAuthToken(): String = prefs.authToken

    /**
     * Stored raw as the server sent it; the Authorization header carries it unchanged.
     */
    fun setAuthToken(token: String) {
        // Every authenticated method reads prefs.authToken at call time, so a token set here, for
        // example after refreshToken, is the one the next request carries.
        prefs.authToken = token
    }

    fun getTokenExpiresTime(): Long = prefs.tokenExpiresTime

    /**
     * The server's expires_in is already an epoch time in seconds, so it is stored as is.
     */
    fun setTokenExpiresTime(time: Long) {
        prefs.tokenExpiresTime = time
    }

    /**
     * The fridge menu and proposition calls take the phone from here rather than from a parameter,
     * so it has to be set before they run. The login and PIN calls take the phone as an argument
     * instead.
     */
    fun setPhoneLogin(phone: String) {
        prefs.phoneLogin = phone
    }

    fun getPhoneNumber(): String = prefs.phoneLogin

    fun isPinEnabled(): Boolean = prefs.isPinEnabled

    fun setPinEnabled(status: Boolean) {
        prefs.isPinEnabled = status
    }

    fun isLoggedIn(): Boolean = prefs.isLoggedIn

    fun setLoggedIn(status: Boolean) {
        prefs.isLoggedIn = status
    }

    fun isFirstStart(): Boolean = prefs.isFirstStart

    fun setFirstStart(isFirst: Boolean) {
        prefs.isFirstStart = isFirst
    }

    fun isBioEnabled(): Boolean = prefs.isBioEnabled

    fun setBioEnabled(status: Boolean) {
        prefs.isBioEnabled = status
    }

    fun setFingerprintToken(token: String) {
        prefs.fingerprintToken = token
    }

    /**
     * The raw preference: PreferencesStore.LOCALE_SYS until a language is chosen.
     */
    fun getLanguagePref(): String = prefs.language

    /**
     * The language in effect: the chosen one, or the device's while the preference is
     * LOCALE_SYS. Sent as "lang" in the request bodies.
     */
    fun getLanguage(): String = prefs.language.let {
        // Resolved on every call. With the preference at LOCALE_SYS, a device whose default locale
        // is Ukrainian gives "uk", and a later change of device locale shows up in the next
        // request. With the preference "en" the result is "en" whatever the device says.
        if (it == PreferencesStore.LOCALE_SYS) Locale.getDefault().language else it
    }

    /**
     * Stores the raw value, LOCALE_SYS included; turning it into a language code is left to
     * getLanguage.
     */
    fun setLanguage(language: String) {
        prefs.language = language
    }

    /**
     * Kept as the card's JSON; null removes it.
     */
    fun saveFavoriteCard(card: ItemTokenCard?) {
        prefs.saveFavoriteCard(card?.let { gson.toJson(it) })
    }

    /**
     * Returns null when nothing is stored. Otherwise the JSON written by saveFavoriteCard is
     * parsed back, and gson.fromJson throws if that text is not valid JSON.
     */
    fun getFavoriteCard(): ItemTokenCard? =
        prefs.getFavoriteCard()?.let { gson.fromJson(it, ItemTokenCard::class.java) }

    fun savePushMessage(pushFridge: PushFridge) {
        prefs.savePushMessage(gson.toJson(pushFridge))
    }

    fun getPushMessage(): PushFridge? =
        prefs.getPushMessage()?.let { gson.fromJson(it, PushFridge::class.java) }

    fun removePushMessage() {
        prefs.savePushMessage(null)
    }

    /**
     * Marks the token new, so the main screen sends it to the server.
     */
    fun setNewPushToken(token: String) {
        prefs.pushToken = token
        // The flag stays true until setOldPushToken, and getPushToken reads prefs.pushToken each
        // time, so if a second token arrives before the first is sent, the one sent is the latest.
        prefs.isPushTokenNew = true
    }

    fun getPushToken(): String = prefs.pushToken

    fun isPushTokenNew(): Boolean = prefs.isPushTokenNew

    /**
     * Lowers the flag only; the token stays stored and getPushToken still returns it.
     */
    fun setOldPushToken() {
        prefs.isPushTokenNew = false
    }

    // ---- Login and PIN (no Authorization header) ----

    suspend fun checkPhoneNumber(phone: String): Response<AuthResponse> =
        neuroshopApi.checkUser(AuthRequest(phone, getLanguage()))

    /**
     * AuthRequest serves the phone check and the code login, PIN login, restore and new-PIN calls.
     * They differ only in which of code and pinCode they pass, and the other stays at
     * AuthRequest's default. For example, restorePin(phone, 1234, 5678) sets both, while this call
     * sets code alone.
     */
    suspend fun authWithCode(phone: String, code: Int): Response<AuthWithCodeResponse> =
        neuroshopApi.authWithCode(AuthRequest(phone, getLanguage(), code = code))

    suspend fun authWithPin(phone: String, pin: Int): Response<AuthWithPinResponse> =
        neuroshopApi.authWithPin(AuthRequest(phone, getLanguage(), pinCode = pin))

    suspend fun forgotPin(phone: String): Response<ForgotPinResponse> =
        neuroshopApi.forgotPin(ForgotPinRequest(phone, getLanguage()))

    suspend fun restorePin(phone: String, pin: Int, code: Int): Response<RestorePinResponse> =
        neuroshopApi.restorePin(AuthRequest(phone, getLanguage(), pinCode = pin, code = code))

    /**
     * Sends no token: the body holds only the phone and the language, as in forgotPin.
     */
    suspend fun changePin(phone: String): Response<ChangePinResponse> =
        neuroshopApi.changePin(ChangePinRequest(phone, getLanguage()))

    suspend fun updateNewPin(phone: String, pin: Int, code: Int): Response<NewPinResponse> =
        neuroshopApi.updateNewPin(AuthRequest(phone, getLanguage(), pinCode = pin, code = code))

    /**
     * The only API call here made with no arguments at all: no token, body or language.
     */
    suspend fun getAppInfo(): Response<AppInfo> = neuroshopApi.getAppInfo()

    // ---- Authenticated calls: the stored token goes in the Authorization header as is ----

    /**
     * The header carries the current token, the one being replaced.
     */
    suspend fun refreshToken(): Response<RefreshTokenResponse> =
        neuroshopApi.refreshToken(prefs.authToken, RefreshTokenRequest(getLanguage()))

    /**
     * Setting names follow the keys of SettingsResponse: pin_code, lang and firebase_token.
     */
    suspend fun enablePin(pin: Int): Response<UpdatePinCodeResponse> =
        neuroshopApi.updatePinCode(
            prefs.authToken,
            UpdatePinCodeRequest(SETTING_PIN_CODE, UpdatePinData(true, pin), getLanguage())
        )

    /**
     * Uses the same setting key as enablePin, with the switch set to false and no PIN, so turning
     * the PIN off needs only the current token.
     */
    suspend fun disablePin(): Response<UpdatePinCodeResponse> =
        neuroshopApi.updatePinCode(
            prefs.authToken,
            UpdatePinCodeRequest(SETTING_PIN_CODE, UpdatePinData(false, null), getLanguage())
        )

    /**
     * Neither this body nor updatePushToken's carries getLanguage(); the language passed in is
     * sent as the setting value itself.
     */
    suspend fun updateLanguage(language: String): Response<UpdateSettingsResponse> =
        neuroshopApi.updateSettings(
            prefs.authToken,
            UpdateSettingsRequest(SETTING_LANGUAGE, UpdateSettings(null, null, language))
        )

    /**
     * Sends the token passed in rather than reading getPushToken, so the caller chooses which
     * token goes out and when to call setOldPushToken.
     */
    suspend fun updatePushToken(pushToken: String): Response<UpdateSettingsResponse> =
        neuroshopApi.updateSettings(
            prefs.authToken,
            UpdateSettingsRequest(SETTING_PUSH_TOKEN, UpdateSettings(null, null, pushToken))
        )

    suspend fun getSettings(): Response<SettingsResponse> = neuroshopApi.getSettings(prefs.authToken)

    suspend fun getUserState(): Response<UserStateResponse> =
        neuroshopApi.getUserState(prefs.authToken, UserStateRequest(getLanguage()))

    suspend fun getUserBonus(): Response<UserBonusResponse> =
        neuroshopApi.getUserBonus(prefs.authToken, UserBonusRequest(getLanguage()))

    suspend fun getFridgesLocation(): Response<FridgesLocationResponse> =
        neuroshopApi.getFridgesLocation(prefs.authToken, FridgesLocationRequest(getLanguage()))

    suspend fun getFridgeDetails(fridgeToken: String): Response<FridgeDetailsResponse> =
        neuroshopApi.getFridgeDetails(prefs.authToken, FridgeDetailsRequest(fridgeToken, getLanguage()))

    suspend fun validateFridge(fridgeToken: String): Response<ValidationFridgeResponse> =
        neuroshopApi.validateFridge(prefs.authToken, ValidationFridgeRequest(fridgeToken, getLanguage()))

    suspend fun paymentFridge(fridgeToken: String, tokenCardId: String): Response<PaymentFridgeResponse> =
        neuroshopApi.paymentFridge(
            prefs.authToken,
            PaymentFridgeRequest(fridgeToken, tokenCardId, getLanguage())
        )

    suspend fun paymentDebtor(tokenCardId: String): Response<PaymentDebtorResponse> =
        neuroshopApi.paymentDebtor(prefs.authToken, PaymentDebtorRequest(tokenCardId, getLanguage()))

    /**
     * Identical to getAllFridgeMenu except that all is left at its default, so the server's
     * default menu for the fridge comes back. The phone is read from prefs, not passed in.
     */
    suspend fun getFridgeMenu(fridgeToken: String): Response<FridgeMenuResponse> =
        neuroshopApi.getFridgeMenu(
            prefs.authToken,
            FridgeMenuRequest(getLanguage(), fridgeToken, prefs.phoneLogin)
        )

    /**
     * all = true asks for the whole catalogue, used by the wish list.
     */
    suspend fun getAllFridgeMenu(fridgeToken: String): Response<FridgeMenuResponse> =
        neuroshopApi.getFridgeMenu(
            prefs.authToken,
            FridgeMenuRequest(getLanguage(), fridgeToken, prefs.phoneLogin, all = true)
        )

    /**
     * productsId holds Product.id values. The list, empty or not, is sent as given, together with
     * the stored phone and the language.
     */
    suspend fun sendProposition(fridgeToken: String, productsId: List<Int>): Response<PropositionResponse> =
        neuroshopApi.sendProposition(
            prefs.authToken,
            PropositionRequest(getLanguage(), fridgeToken, prefs.phoneLogin, productsId)
        )

    suspend fun sendMessageProposition(fridgeToken: String, message: String): Response<PropositionMessageResponse> =
        neuroshopApi.sendMessageProposition(
            prefs.authToken,
            PropositionMessageRequest(getLanguage(), fridgeToken, prefs.phoneLogin, message)
        )

    /**
     * page is passed unchanged. currentPage and lastPage in HistoryResponse tell the caller
     * whether another page follows; for example, page 2 of 2 means none does.
     */
    suspend fun getPaymentHistory(page: Int): Response<HistoryResponse> =
        neuroshopApi.getPaymentHistory(prefs.authToken, HistoryRequest(getLanguage(), page))

    suspend fun getPaymentDetail(id: Int): Response<PaymentDetailResponse> =
        neuroshopApi.getPaymentDetail(prefs.authToken, PaymentDetailRequest(getLanguage(), id))

    suspend fun getTokenCardList(): Response<TokenCardListResponse> =
        neuroshopApi.getTokenCardList(prefs.authToken, TokenCardListRequest(getLanguage()))

    /**
     * Every card field travels as a string exactly as given; nothing is validated here, and name
     * and description may be null.
     */
    suspend fun addTokenCard(
        number: String,
        expireYear: String,
        expireMonth: String,
        cvv: String,
        name: String?,
        description: String?
    ): Response<AddTokenCardResponse> =
        neuroshopApi.addTokenCard(
            prefs.authToken,
            AddTokenCardRequest(number, expireYear, expireMonth, cvv, name, description, getLanguage())
        )

    /**
     * Leaves the favorite card in prefs untouched; that copy stays until saveFavoriteCard(null).
     */
    suspend fun removeTokenCard(uuid: String): Response<RemoveTokenCardResponse> =
        neuroshopApi.removeTokenCard(prefs.authToken, RemoveTokenCardRequest(uuid, getLanguage()))

    suspend fun getCertificates(): Response<CertificatesResponse> =
        neuroshopApi.getCertificates(prefs.authToken, CertificatesRequest(getLanguage()))

    // ---- Legacy card service ----

    /**
     * The old activation flow. The card service signs each request with AuthHeaders; the app id
     * and key are placeholders, the nonce is the current time and the hash the MD5 of all three.
     */
    suspend fun activateUser(activateCode: String): Response<UserActivateResponse> {
        // The clock is read once so that the same string goes into both the nonce header and the
        // hash input; two reads could differ. The hash input joins the id's decimal digits, the
        // key and the nonce with no separators, so a nonce of "1234" is simply appended at the end
        // before toMD5.
        val nonce = System.currentTimeMillis().toString()
        val authHeaders = AuthHeaders(
            TOUCHCARD_APP_ID,
            TOUCHCARD_APP_KEY,
            nonce,
            "$TOUCHCARD_APP_ID$TOUCHCARD_APP_KEY$nonce".toMD5()
        )
        return touchcardApi.activateUser(
            UserActivateRequest(authHeaders, getLanguage(), prefs.userId, activateCode)
        )
    }

    // ---- Message sink (partner and support requests) ----

    suspend fun sendB2BMessage(message: String): String = sendToSink(message)

    /**
     * Shares sendToSink with sendB2BMessage, so both go to the same endpoint and only the text
     * tells a partner request from a support one.
     */
    suspend fun sendSupportHistoryMessage(message: String): String = sendToSink(message)

    /**
     * The message is already URL-ready (Markdown with %0A line breaks), so it is added as an
     * encoded query value: its escapes stay while spaces and other letters get encoded. Blocks the
     * calling thread (the view models call it on IO) and throws on any failure.
     */
    private fun sendToSink(message: String): String {
        // The base URL comes from the neurostore.sink.url system property when it is set,
        // otherwise from the built-in default, and toHttpUrl throws if it is malformed. The
        // sendMessage segment is appended after the base path. For example, "Hi there%0AOK"
        // becomes text=Hi%20there%0AOK: the existing %0A is kept and the space is encoded.
        val url = System.getProperty("neurostore.sink.url", "https://messages.service.example/")
            .toHttpUrl()
            .newBuilder()
            .addPathSegment("sendMessage")
            .addEncodedQueryParameter("text", message)
            .build()
        // execute runs on the calling thread, and use closes the response on every path, including
        // the throw. A network failure propagates from execute as an IOException, and an answer
        // such as 404 throws "Message sink answered 404".
        return sinkClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Message sink answered ${response.code}")
            // A successful answer with no body yields an empty string rather than null.
            response.body?.string() ?: ""
        }
    }

    companion object {
        private const val SETTING_PIN_CODE = "pin_code"
        private const val SETTING_LANGUAGE = "lang"
        private const val SETTING_PUSH_TOKEN = "firebase_token"

        private const val TOUCHCARD_APP_ID = 0
        private const val TOUCHCARD_APP_KEY = "<TOUCHCARD_APP_KEY>"
    }
}
