/*
 * Exposes the main screen's user, fridge, payment, settings and push-token data to the UI by
 * delegating to the repository inherited from BaseViewModel. Plain getters read stored values
 * straight from the repository on each access. The network calls each run inside a liveData
 * builder on Dispatchers.IO, which emits Result.Loading first and then one outcome: Success,
 * Retry, Kick or Exception. Most calls pass the response body's error field through
 * checkAuthError, and its code chooses between retrying, kicking and succeeding. For push tokens,
 * isPushTokenNew reports the repository's new-token state, and a code-0 reply to updatePushToken
 * calls setOldPushToken.
 */
package com.tech.neurostore.ui.main.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.tech.neurostore.base.BaseViewModel
import com.tech.neurostore.data.model.AppInfo
import com.tech.neurostore.data.model.ItemTokenCard
import com.tech.neurostore.data.model.PushFridge
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.data.network.respopses.Fridge
import com.tech.neurostore.data.network.respopses.FridgesLocationResponse
import com.tech.neurostore.data.network.respopses.PaymentDebtorResponse
import com.tech.neurostore.data.network.respopses.PaymentFridgeResponse
import com.tech.neurostore.data.network.respopses.SettingsResponse
import com.tech.neurostore.data.network.respopses.UpdateSettingsResponse
import com.tech.neurostore.data.network.respopses.UserStateResponse
import com.tech.neurostore.data.network.respopses.ValidationFridgeResponse
import com.tech.neurostore.utils.Utils
import kotlinx.coroutines.Dispatchers
import retrofit2.HttpException
import retrofit2.Response

class MainViewModel : BaseViewModel() {

    /**
     * None of these getters cache anything: each access queries the repository again, so two reads
     * in a row can return different values.
     */
    val favoriteCard: ItemTokenCard?
        get() = repository.getFavoriteCard()

    val authToken: String?
        get() = repository.getAuthToken()

    val isLoggedIn: Boolean
        get() = repository.isLoggedIn()

    val tokenExpiresTime: Long
        get() = repository.getTokenExpiresTime()

    val currentLanguage: String
        get() = repository.getLanguage()

    val languagePref: String?
        get() = repository.getLanguagePref()

    /**
     * Inactive wins over any discount. With isActive=false and discount 20 the result is
     * NOT_ACTIVE. With isActive=true, discount 20 gives SALE and discount 0 gives ACTIVE.
     */
    fun getFridgeStatus(fridge: Fridge): Utils.FridgeStatus {
        return if(fridge.isActive) {
            if(fridge.discount.value != 0) {
                Utils.FridgeStatus.SALE
            } else {
                Utils.FridgeStatus.ACTIVE
            }
        } else {
            Utils.FridgeStatus.NOT_ACTIVE
        }
    }

    /**
     * The get() returns a new liveData block on every read, so each access builds a fresh LiveData
     * that sends its own request once observed. Observers that should share one result must keep
     * the returned instance.
     */
    val fridgesLocation: LiveData<Result<FridgesLocationResponse>>
        get() = liveData(Dispatchers.IO) {
            emit(Result.Loading)
            try {
                // Loading has already been emitted, so the UI can show progress while this request
                // runs on the IO dispatcher.
                val response = repository.getFridgesLocation()
                if(response.isSuccessful) {
                    Log.d("TEST", "getFridgesLocation Successful")
                    // A 2xx response with a null body makes error() throw IllegalStateException,
                    // which the catch below turns into Result.Exception.
                    val body =
                        response.body() ?: error("getFridgesLocation ERROR")
                    val status = checkAuthError(body.error)
                    // The code from checkAuthError chooses the outcome: 1 emits Retry, 2 emits
                    // Kick, and any other value, including 0, passes the body on as Success.
                    when(status.code) {
                        1 -> emit(Result.Retry)
                        2 -> emit(Result.Kick)
                        else -> emit(Result.Success(body))
                    }
                } else {
                    Log.d("TEST", "getFridgesLocation HttpException")
                    // Non-2xx responses are wrapped in Retrofit's HttpException, so observers can
                    // read the HTTP status from the Exception result.
                    emit(Result.Exception(HttpException(response)))
                }
            } catch (e: Exception) {
                // Any Exception thrown inside the try ends here as Result.Exception, whether it
                // comes from network I/O, a missing body or parsing. Because Loading was emitted
                // first, observers still receive a final state after it.
                Log.d("TEST", "getFridgesLocation Exception $e ")
                e.printStackTrace()
                emit(Result.Exception(e))
            }
        }

    /**
     * Uses the same Loading, auth-check and Success flow as fridgesLocation for the user-state
     * request, and is likewise rebuilt on every property read.
     */
    val userState: LiveData<Result<UserStateResponse>>
        get() = liveData(Dispatchers.IO) {
            emit(Result.Loading)
            try {
                val response = repository.getUserState()
                if(response.isSuccessful) {
                    Log.d("TEST", "getUserState Successful")
                    val body =
                        response.body() ?: error("getUserState ERROR")
                    val status = checkAuthError(body.error)
                    when(status.code) {
                        1 -> emit(Result.Retry)
                        2 -> emit(Result.Kick)
                        else -> emit(Result.Success(body))
                    }
                } else {
                    Log.d("TEST", "getUserState HttpException")
                    emit(Result.Exception(HttpException(response)))
                }
            } catch (e: Exception) {
                Log.d("TEST", "getUserState Exception $e ")
                e.printStackTrace()
                emit(Result.Exception(e))
            }
        }

    /**
     * This is a function that takes the fridge token, so each call returns its own LiveData bound
     * to that token rather than sharing a property.
     */
    fun validateFridge(fridgeToken: String): LiveData<Result<ValidationFridgeResponse>> {
        return liveData(Dispatchers.IO) {
            emit(Result.Loading)
            try {
                val response = repository.validateFridge(fridgeToken)
                if(response.isSuccessful) {
                    Log.d("TEST", "validateFridgeTest Successful")
                    val body =
                        response.body() ?: error("validateFridgeTest ERROR")
                    val status = checkAuthError(body.error)
                    Log.d("TEST", "CODE ${status.code}")
                    when(status.code) {
                        1 -> emit(Result.Retry)
                        2 -> emit(Result.Kick)
                        else -> emit(Result.Success(body))
                    }
                } else {
                    Log.d("TEST", "validateFridgeTest HttpException")
                    emit(Result.Exception(HttpException(response)))
                }
            } catch (e: Exception) {
                Log.d("TEST", "validateFridgeTest Exception $e ")
                e.printStackTrace()
                emit(Result.Exception(e))
            }
        }
    }

    fun payTrustedUser(fridgeToken: String): LiveData<Result<PaymentFridgeResponse>> {
        return liveData(Dispatchers.IO) {
            emit(Result.Loading)
            try {
                // The card id comes from the stored favorite card. When none is stored, !! throws
                // NullPointerException before any payment request is sent, and the catch maps it
                // to Result.Exception.
                val cardId = repository.getFavoriteCard()!!.id
                val response = repository.paymentFridge(fridgeToken, cardId)
                if(response.isSuccessful) {
                    Log.d("TEST", "payTrustedUser Successful")
                    val body =
                        response.body() ?: error("payTrustedUser ERROR")
                    val status = checkAuthError(body.error)
                    Log.d("TEST", "CODE ${status.code}")
                    when(status.code) {
                        1 -> emit(Result.Retry)
                        2 -> emit(Result.Kick)
                        else -> emit(Result.Success(body))
                    }
                } else {
                    Log.d("TEST", "payTrustedUser HttpException")
                    emit(Result.Exception(HttpException(response)))
                }
            } catch (e: Exception) {
                Log.d("TEST", "payTrustedUser Exception $e ")
                e.printStackTrace()
                emit(Result.Exception(e))
            }
        }
    }

    /**
     * tokenCardID goes straight to the repository, and the reply follows the same 1/2/other code
     * mapping as the other checked calls.
     */
    fun paymentDebtor(tokenCardID: String): LiveData<Result<PaymentDebtorResponse>> {
        return liveData(Dispatchers.IO) {
            emit(Result.Loading)
            try {
                val response = repository.paymentDebtor(tokenCardID)
                if(response.isSuccessful) {
                    Log.d("TEST", "paymentDebtor Successful")
                    val body =
                        response.body() ?: error("paymentDebtor ERROR")
                    val status = checkAuthError(body.error)
                    when(status.code) {
                        1 -> emit(Result.Retry)
                        2 -> emit(Result.Kick)
                        else -> emit(Result.Success(body))
                    }
                } else {
                    Log.d("TEST", "paymentDebtor HttpException")
                    emit(Result.Exception(HttpException(response)))
                }
            } catch (e: Exception) {
                Log.d("TEST", "paymentDebtor Exception $e ")
                e.printStackTrace()
                emit(Result.Exception(e))
            }
        }
    }

    /**
     * App info skips both the body check and checkAuthError. Any 2xx response, even one with a
     * null body, is wrapped whole in Success, so observers must unwrap response.body() themselves.
     */
    val appInfo: LiveData<Result<Response<AppInfo>>>
        get() = liveData(Dispatchers.IO) {
            emit(Result.Loading)
            try {
                val response = repository.getAppInfo()
                if(response.isSuccessful) {
                    Log.d("TEST", "getAppInfo Successful")
                    emit(Result.Success(response))
                } else {
                    Log.d("TEST", "getAppInfo HttpException")
                    emit(Result.Exception(HttpException(response)))
                }
            } catch (e: Exception) {
                Log.d("TEST", "getAppInfo Exception $e ")
                e.printStackTrace()
                emit(Result.Exception(e))
            }
        }

    /**
     * Settings follow the standard checked flow, with the status code logged before it is mapped.
     */
    val settings: LiveData<Result<SettingsResponse>>
        get() = liveData(Dispatchers.IO) {
            emit(Result.Loading)
            try {
                val response = repository.getSettings()
                if(response.isSuccessful) {
                    Log.d("TEST", "getSettings Successful")
                    val body =
                        response.body() ?: error("getSettings ERROR")
                    val status = checkAuthError(body.error)
                    Log.d("TEST", "CODE ${status.code}")
                    when(status.code) {
                        1 -> emit(Result.Retry)
                        2 -> emit(Result.Kick)
                        else -> emit(Result.Success(body))
                    }
                } else {
                    Log.d("TEST", "getSettings HttpException")
                    emit(Result.Exception(HttpException(response)))
                }
            } catch (e: Exception) {
                Log.d("TEST", "getSettings Exception $e ")
                e.printStackTrace()
                emit(Result.Exception(e))
            }
        }

    fun updatePushToken(): LiveData<Result<UpdateSettingsResponse>> {
        return liveData(Dispatchers.IO) {
            emit(Result.Loading)
            try {
                // The stored push token is read inside the try, so a failure while reading it is
                // also reported as Result.Exception.
                val pushToken = repository.getPushToken()
                val response = repository.updatePushToken(pushToken)
                if(response.isSuccessful) {
                    Log.d("TEST", "updatePushToken Successful")
                    val body =
                        response.body() ?: error("updatePushToken ERROR")
                    val status = checkAuthError(body.error)
                    Log.d("TEST", "CODE ${status.code}")
                    when(status.code) {
                        // Only code 0 calls setOldPushToken before emitting Success. Codes other
                        // than 0, 1 and 2 also emit Success but skip that call, so the
                        // repository's push-token state is left as it was.
                        0 -> {
                            repository.setOldPushToken()
                            emit(Result.Success(body))
                        }
                        1 -> emit(Result.Retry)
                        2 -> emit(Result.Kick)
                        else -> emit(Result.Success(body))
                    }
                } else {
                    Log.d("TEST", "updatePushToken HttpException")
                    emit(Result.Exception(HttpException(response)))
                }
            } catch (e: Exception) {
                Log.d("TEST", "updatePushToken Exception $e ")
                e.printStackTrace()
                emit(Result.Exception(e))
            }
        }
    }

    /**
     * Each read fetches the stored push message from the repository again and may return null when
     * none is stored.
     */
    val fridgePush: PushFridge?
        get() = repository.getPushMessage()

    /**
     * Asks the repository to remove the stored push message, so later reads of fridgePush depend
     * on what the repository keeps after this.
     */
    fun removeFridgePush() {
        repository.removePushMessage()
    }

    /**
     * True only when the repository reports the token as new and the stored token is non-empty, so
     * an empty token never counts as new even when flagged.
     */
    val isPushTokenNew: Boolean
        get() = repository.isPushTokenNew() && repository.getPushToken().isNotEmpty()

}
