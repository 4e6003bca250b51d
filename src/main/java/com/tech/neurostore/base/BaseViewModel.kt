/*
 * Base ViewModel that gives subclasses a Repository and shared session handling. Logout clears the
 * stored login state and cancels periodic token refresh. updateLanguage emits Loading and then one
 * outcome into LiveData, passing the body's error status through checkAuthError. That method turns
 * codes 102 and 103 into a token refresh and reports code 1 (refresh worked, retry) or 2 (refresh
 * failed, kick the user). Both refresh paths write the new token and expiry into the repository,
 * and isUserTokenActive reads that expiry back.
 */
package com.tech.neurostore.base

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.tech.neurostore.data.Repository
import com.tech.neurostore.data.model.ResponseStatus
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.data.network.respopses.UpdateSettingsResponse
import com.tech.neurostore.services.RefreshTokenWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.koin.core.component.KoinComponent
import retrofit2.HttpException

abstract class BaseViewModel : ViewModel(), KoinComponent {

    /**
     * Synchronized lazy, so the Repository is fetched from Koin once, on first use, even when
     * several threads reach it together.
     */
    protected val repository: Repository by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoin().get<Repository>()
    }

    fun logout() {
        repository.setPhoneLogin("")
        repository.setAuthToken("")
        repository.setPinEnabled(false)
        repository.saveFavoriteCard(null)
        repository.setLoggedIn(false)
        // The worker is cancelled after the token is cleared.
        RefreshTokenWorker.cancelPeriodicRefreshTokenTask(getKoin().get())
    }


    fun updateLanguage(language: String): LiveData<Result<UpdateSettingsResponse>> =
        liveData(Dispatchers.IO) {
            // Loading goes out before the network call, so observers can show progress while the
            // IO dispatcher waits for the response.
            emit(Result.Loading)

            try {
                val response = repository.updateLanguage(language)
                when (response.isSuccessful) {
                    true -> {
                        Log.d("TEST", "updateLanguage Successful")
                        // A null body makes error() throw IllegalStateException, which the catch
                        // below turns into Result.Exception.
                        response.body()?.let {
                            val status = checkAuthError(it.error)
                            Log.d("TEST", "CODE ${status.code}")
                            // Only the synthetic codes 1 and 2 from checkAuthError change the
                            // outcome; any other code, including a server code passed through
                            // unchanged, is emitted as Success.
                            when (status.code) {
                                1 -> emit(Result.Retry)
                                2 -> emit(Result.Kick)
                                else -> {
                                    emit(Result.Success(it))
                                }
                            }
                        } ?: error("updateLanguage ERROR")
                    }
                    false -> {
                        Log.d("TEST", "updateLanguage HttpException")
                        // A non-2xx response is not thrown but wrapped in HttpException and
                        // emitted, so observers get one Exception shape for both failure paths.
                        emit(Result.Exception(HttpException(response)))

                    }
                }


            } catch (e: Exception) {
                Log.d("TEST", "updateLanguage Exception $e ")
                e.printStackTrace()
                emit(Result.Exception(e))
            }
        }

    suspend fun checkAuthError(response: ResponseStatus): ResponseStatus {
        Log.d("TOKEN", "START checkAuthError")

        Log.d("TOKEN", "Expire ${repository.getTokenExpiresTime()}")
        // For example, a code of 103 with a successful refresh returns code 1, while code 0
        // returns the original status object unchanged.
        when (response.code) {
            102,
            103 -> return when (isUserTokenRefresh().await()) {
                true -> ResponseStatus(1, "")
                false -> ResponseStatus(2, "")
            }
            else -> return response
        }
    }

    /**
     * The refresh runs in a fresh CoroutineScope rather than viewModelScope, so the ViewModel's
     * lifecycle does not cancel it. Every failure path yields false: a non-2xx response, a nonzero
     * error.code, or any exception, including the one error() throws on a null body.
     */
    suspend fun isUserTokenRefresh(): Deferred<Boolean> = CoroutineScope(Dispatchers.IO).async {
        try {
            val response = repository.refreshToken()
            when (response.isSuccessful) {
                true -> {
                    Log.d("TOKEN", "FINISH REFRESH USER TOKEN TRUE")
                    response.body()?.let {
                        when (it.error.code) {
                            0 -> {
                                Log.d("TOKEN", "CODE_SUCCESS")
                                // The token and expiry are stored before true is returned, so a
                                // caller that retries on code 1 reads the new token.
                                repository.setAuthToken(it.accessToken)
                                repository.setTokenExpiresTime(it.expiresIn)
                                true
                            }
                            else -> {
                                Log.d("TOKEN", "FINISH REFRESH USER TOKEN ERROR -> ${it.error.message}" )
                                false
                            }
                        }
                    } ?: error("isUserTokenValid ERROR")
                }
                false -> {
                    Log.d("TOKEN", "FINISH REFRESH USER TOKEN FALSE")
                    false
                }
            }
        } catch (e: Exception) {
            Log.d("TOKEN", "FINISH REFRESH USER TOKEN Exception $e ")
            e.printStackTrace()
            false
        }
    }

    /**
     * Returns true without a network call while the token is active. Otherwise it refreshes and
     * stores the new token and expiry, and any failure, a nonzero error.code included, yields false.
     */
    fun isUserTokenValid(): Deferred<Boolean> = CoroutineScope(Dispatchers.IO).async {
        when (isUserTokenActive()) {
            true -> true
            false -> {
                try {
                    val response = repository.refreshToken()
                    when (response.isSuccessful) {
                        true -> {
                            Log.d("TOKEN", "FINISH REFRESH USER TOKEN TRUE")
                            response.body()?.let {
                                when (it.error.code) {
                                    0 -> {
                                        repository.setAuthToken(it.accessToken)
                                        repository.setTokenExpiresTime(it.expiresIn)
                                        true
                                    }
                                    else -> false
                                }
                            } ?: error("isUserTokenValid ERROR")
                        }
                        false -> {
                            Log.d("TOKEN", "FINISH REFRESH USER TOKEN FALSE")
                            false
                        }
                    }
                } catch (e: Exception) {
                    Log.d("TOKEN", "FINISH REFRESH USER TOKEN Exception $e ")
                    e.printStackTrace()
                    false
                }
            }
        }
    }

    private fun isUserTokenActive(): Boolean {
        // The stored expiry is multiplied by 1000 so it can be compared with currentTimeMillis.
        // For example, an expiry of 1,000,000 gives 1,000,000,000 ms; at 913,600,000 ms the time
        // left is 86,400,000.
        val tokenExpireTime = (repository.getTokenExpiresTime() * 1000)
        val timeLeft = tokenExpireTime - System.currentTimeMillis()
        Log.d("TOKEN", "TOKEN EXPIRE -> $tokenExpireTime TOKEN LEFT -> $timeLeft")
        // 86,400,000 ms is 24 hours, and the comparison is strict, so in the example above exactly
        // one day left counts as inactive and forces a refresh.
        return timeLeft > 86400000
    }
}
