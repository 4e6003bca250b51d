/*
 * Backs the settings screen: plain getters and setters pass straight to the repository inherited
 * from BaseViewModel, while each network action is wrapped in a liveData builder on Dispatchers.IO
 * that emits Result.Loading and then an outcome. For Retrofit calls the outcome depends on the
 * HTTP status, a null-body check and the code that checkAuthError returns for the body's error
 * field: 1 gives Retry, 2 gives Kick, and other codes give Success. Some code-0 branches first
 * write local state back to the repository, such as the PIN flag or a new auth token, so that
 * state is stored before observers see Success. Each call builds a new LiveData, whose block runs
 * once it gets an active observer, so calling the method again starts a separate request.
 */
package com.tech.neurostore.ui.settings.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.tech.neurostore.base.BaseViewModel
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.data.network.respopses.CertificatesResponse
import com.tech.neurostore.data.network.respopses.ChangePinResponse
import com.tech.neurostore.data.network.respopses.NewPinResponse
import com.tech.neurostore.data.network.respopses.UpdatePinCodeResponse
import com.tech.neurostore.data.network.respopses.UserBonusResponse
import java.io.IOException
import java.io.InputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import retrofit2.HttpException

class SettingsViewModel : BaseViewModel() {

    /**
     * Reads the repository on each call, with no caching here; changePin and updateNewPin read the
     * number the same way when their request runs.
     */
    fun getPhoneNumber(): String = repository.getPhoneNumber()

    fun isBioEnabled(): Boolean = repository.isBioEnabled()
    /**
     * Only stores the flag locally and makes no server request.
     */
    fun setBioEnabled(status: Boolean) {
        repository.setBioEnabled(status)
    }

    /**
     * enablePin and disablePin change this flag only when the server reply maps to code 0, so
     * Retry, Kick or errors leave it as it was.
     */
    fun isPinEnabled(): Boolean = repository.isPinEnabled()

    fun getCurrentLanguage() = repository.getLanguage()

    /**
     * Stores the choice through the repository; this method does nothing else with it.
     */
    fun setCurrentLanguage(language: String) {
        repository.setLanguage(language)
    }

    /**
     * Example: a 200 reply whose error maps to code 0 emits Loading then Success(data); a 500
     * reply emits Loading then Exception(HttpException) without reading any body.
     */
    fun getUserBonus(): LiveData<Result<UserBonusResponse>> = liveData(Dispatchers.IO) {
        emit(Result.Loading)

        // Anything thrown inside, including the IllegalStateException for a null body below, is
        // caught at the end and emitted as Result.Exception rather than crashing the coroutine.
        try {
            val response = repository.getUserBonus()
            // isSuccessful holds for 2xx statuses only; other statuses go to the else branch.
            if (response.isSuccessful) {
                Log.d("TEST", "getUserBonus Successful")
                val data = response.body() ?: throw IllegalStateException("test ERROR")

                // Inside run, code is the property of the status checkAuthError returned; any
                // value other than 1 or 2, including 0, passes the data on as Success.
                checkAuthError(data.error).run {
                    when (code) {
                        1 -> emit(Result.Retry)
                        2 -> emit(Result.Kick)
                        else -> emit(Result.Success(data))
                    }
                }

            } else {
                Log.d("TEST", "getUserBonus HttpException")
                emit(Result.Exception(HttpException(response)))
            }
        } catch (e: Exception) {
            Log.d("TEST", "getUserBonus Exception $e ")
            e.printStackTrace()
            emit(Result.Exception(e))
        }
    }

    /**
     * The repository returns a String here instead of a Retrofit response, so there is no status
     * or auth-error check; any thrown exception becomes Result.Exception.
     */
    fun sendB2BMessage(message: String): LiveData<Result<String>> = liveData(Dispatchers.IO) {
        emit(Result.Loading)

        try {
            val response = repository.sendB2BMessage(message)
            Log.d("TEST", "sendB2BMessage Successful")
            emit(Result.Success(response))
        } catch (e: Exception) {
            Log.d("TEST", "sendB2BMessage Exception $e ")
            e.printStackTrace()
            emit(Result.Exception(e))
        }
    }

    /**
     * Same shape as sendB2BMessage: the repository's String reply is emitted as Success with no
     * auth check.
     */
    fun sendSupportHistoryMessage(message: String): LiveData<Result<String>> = liveData(Dispatchers.IO) {
        emit(Result.Loading)

        try {
            val response = repository.sendSupportHistoryMessage(message)
            Log.d("TEST", "sendB2BMessage Successful")
            emit(Result.Success(response))
        } catch (e: Exception) {
            Log.d("TEST", "sendB2BMessage Exception $e ")
            e.printStackTrace()
            emit(Result.Exception(e))
        }
    }

    /**
     * Asks for a PIN change for the stored phone number; the reply is only passed on and nothing
     * is stored locally for any code.
     */
    fun changePin(): LiveData<Result<ChangePinResponse>> = liveData(Dispatchers.IO) {
        emit(Result.Loading)

        try {
            val phoneNumber = repository.getPhoneNumber()

            val response = repository.changePin(phoneNumber)
            if (response.isSuccessful) {
                Log.d("TEST", "changePin Successful")
                val data = response.body() ?: throw IllegalStateException("changePin ERROR")

                checkAuthError(data.error).run {
                    when (code) {
                        1 -> emit(Result.Retry)
                        2 -> emit(Result.Kick)
                        else -> emit(Result.Success(data))
                    }
                }

            } else {
                Log.d("TEST", "changePin HttpException")
                emit(Result.Exception(HttpException(response)))
            }
        } catch (e: Exception) {
            Log.d("TEST", "changePin Exception $e ")
            e.printStackTrace()
            emit(Result.Exception(e))
        }

    }

    /**
     * Sends the stored phone number together with pin and code. On status 0 the access token and
     * its expiry from the body are saved through the repository before Success is emitted, so the
     * stored token is already replaced when observers react; statuses 1 and 2 leave the stored
     * token untouched.
     */
    fun updateNewPin(pin: Int, code: Int): LiveData<Result<NewPinResponse>> = liveData(Dispatchers.IO) {
        emit(Result.Loading)

        try {
            val phoneNumber = repository.getPhoneNumber()
            val response = repository.updateNewPin(phoneNumber, pin, code)
            if (response.isSuccessful) {
                Log.d("TEST", "updateNewPin Successful")
                val data = response.body() ?: throw IllegalStateException("updateNewPin ERROR")

                checkAuthError(data.error).run {
                    // the status code, not the "code" parameter of this function
                    when (this.code) {
                        0 -> {
                            repository.setAuthToken(data.accessToken)
                            repository.setTokenExpiresTime(data.expiresIn)
                            emit(Result.Success(data))
                        }
                        1 -> emit(Result.Retry)
                        2 -> emit(Result.Kick)
                        else -> emit(Result.Success(data))
                    }
                }
            } else {
                Log.d("TEST", "updateNewPin HttpException")
                emit(Result.Exception(HttpException(response)))
            }
        } catch (e: Exception) {
            Log.d("TEST", "updateNewPin Exception ${e.toString() + " "}")
            e.printStackTrace()
            emit(Result.Exception(e))
        }
    }

    /**
     * Example: enablePin(1234) with a 200 reply mapping to code 0 sets the local PIN flag to true,
     * then emits Success; code 1 emits Retry and the flag stays false.
     */
    fun enablePin(pin: Int): LiveData<Result<UpdatePinCodeResponse>> = liveData(Dispatchers.IO) {
        emit(Result.Loading)

        try {
            val response = repository.enablePin(pin)
            if (response.isSuccessful) {
                Log.d("TEST", "enablePin Successful")
                // A 2xx reply with no body is turned into an exception, so it ends as
                // Result.Exception rather than Success.
                val data = response.body() ?: throw IllegalStateException("enablePin ERROR")

                checkAuthError(data.error).run {
                    when (code) {
                        0 -> {
                            repository.setPinEnabled(true)
                            emit(Result.Success(data))
                        }
                        1 -> emit(Result.Retry)
                        2 -> emit(Result.Kick)
                        else -> emit(Result.Success(data))
                    }
                }

            } else {
                Log.d("TEST", "enablePin HttpException")
                emit(Result.Exception(HttpException(response)))
            }
        } catch (e: Exception) {
            Log.d("TEST", "enablePin Exception $e ")
            e.printStackTrace()
            emit(Result.Exception(e))
        }
    }

    /**
     * Mirror of enablePin: only status 0 clears the local PIN flag; other codes outside 1 and 2
     * still emit Success without changing it.
     */
    fun disablePin(): LiveData<Result<UpdatePinCodeResponse>> = liveData(Dispatchers.IO) {
        emit(Result.Loading)

        try {
            val response = repository.disablePin()
            if (response.isSuccessful) {
                Log.d("TEST", "disablePin Successful")
                val data = response.body() ?: throw IllegalStateException("disablePin ERROR")

                checkAuthError(data.error).run {
                    when (code) {
                        0 -> {
                            repository.setPinEnabled(false)
                            emit(Result.Success(data))
                        }
                        1 -> emit(Result.Retry)
                        2 -> emit(Result.Kick)
                        else -> emit(Result.Success(data))
                    }
                }


            } else {
                Log.d("TEST", "disablePin HttpException")
                emit(Result.Exception(HttpException(response)))
            }
        } catch (e: Exception) {
            Log.d("TEST", "disablePin Exception $e ")
            e.printStackTrace()
            emit(Result.Exception(e))
        }
    }

    /**
     * Same mapping as getUserBonus, with no local state written for any code.
     */
    fun getCertificates(): LiveData<Result<CertificatesResponse>> = liveData(Dispatchers.IO) {
        emit(Result.Loading)

        try {
            val response = repository.getCertificates()
            if (response.isSuccessful) {
                Log.d("TEST", "getCertificates Successful")
                val data = response.body() ?: throw IllegalStateException("getCertificates ERROR")

                checkAuthError(data.error).run {
                    when (code) {
                        1 -> emit(Result.Retry)
                        2 -> emit(Result.Kick)
                        else -> emit(Result.Success(data))
                    }
                }
            } else {
                Log.d("TEST", "getCertificates HttpException")
                emit(Result.Exception(HttpException(response)))
            }
        } catch (e: Exception) {
            Log.d("TEST", "getCertificates Exception $e ")
            e.printStackTrace()
            emit(Result.Exception(e))
        }
    }

    /**
     * Opens the URL directly instead of going through the repository, so no auth check applies.
     */
    fun loadCertificate(url: String): LiveData<Result<InputStream>> = liveData(Dispatchers.IO) {
        emit(Result.Loading)
        try {
            // The stream is emitted open and never read or closed here, so the observer owns it
            // and must close it.
            val inputStream: InputStream = URL(url).openStream()

            emit(Result.Success(inputStream))
        } catch (e: IOException) {
            e.printStackTrace()
            emit(Result.Exception(e))
        }

    }

    // Debug check of the token refresh flow
    fun testUpdatingToken(): LiveData<Result<UserBonusResponse>> = liveData(Dispatchers.IO) {
        // Same request as getUserBonus, but logs each step under the TOKEN tag.
        emit(Result.Loading)

        try {
            val response = repository.getUserBonus()
            if (response.isSuccessful) {
                val data = response.body() ?: throw IllegalStateException("test ERROR")

                checkAuthError(data.error).run {
                    // Logs the whole status object through its toString.
                    Log.d("TOKEN", "AFTER check $this")
                    // Separate if checks instead of when: codes 0, 1 and 2 each emit one result,
                    // and any other code emits nothing after Loading.
                    if(code == 0) {
                        Log.d("TOKEN", "CODE_SUCCESS")
                        emit(Result.Success(data))
                    }
                    if(code == 1) {
                        Log.d("TOKEN", "CODE_RETRY_RESPONSE")
                        emit(Result.Retry)
                    }
                    if(code == 2) {
                        Log.d("TOKEN", "CODE_KICK_USER")
                        emit(Result.Kick)
                    }
                }
            } else {
                Log.d("TEST", "test HttpException")
                // A non-2xx status is reported the same way as in the other calls, with no TOKEN
                // logging.
                emit(Result.Exception(HttpException(response)))
            }
        } catch (e: Exception) {
            Log.d("TEST", "test Exception $e ")
            e.printStackTrace()
            emit(Result.Exception(e))
        }
    }
}
