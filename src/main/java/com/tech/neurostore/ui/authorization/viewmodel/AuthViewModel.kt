/*
 * Runs the sign-in flow against the inherited repository. checkAuthStatus reads stored flags to
 * choose the start screen and posts it to authStatus. Each network call returns a LiveData that
 * runs its request on the IO dispatcher when observed, emits Loading first, and then emits Success
 * or Exception. On success it saves the token, phone and login flags through the repository.
 * checkPhoneNumber records whether a PIN exists, and checkAuthStatus reads that flag on a later
 * start, so these stored values connect the calls.
 */
package com.tech.neurostore.ui.authorization.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import com.tech.neurostore.base.BaseViewModel
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.data.network.SimpleResult
import com.tech.neurostore.data.network.respopses.AuthResponse
import com.tech.neurostore.data.network.respopses.AuthWithCodeResponse
import com.tech.neurostore.data.network.respopses.AuthWithPinResponse
import com.tech.neurostore.data.network.respopses.ForgotPinResponse
import com.tech.neurostore.data.network.respopses.RestorePinResponse
import com.tech.neurostore.data.network.respopses.UserActivateResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.HttpException
import retrofit2.Response

@Suppress("UsePropertyAccessSyntax")
class AuthViewModel : BaseViewModel() {

    /**
     * Start-screen outcomes, in the order checkAuthStatus tests the stored flags.
     */
    enum class AuthState {
        FIRST_START, PHONE_REQUIRED, PIN_REQUIRED, AUTH_OK
    }

    /**
     * Written only by checkAuthStatus, and always with a SimpleResult.Success wrapping one
     * AuthState.
     */
    val authStatus = MutableLiveData<SimpleResult<AuthState>>()

    fun checkAuthStatus(){
        // Picks the start screen after a short delay
        viewModelScope.launch {
            // Waits 2000 ms before deciding. The coroutine runs in viewModelScope, so it is
            // cancelled and posts nothing if the ViewModel is cleared first.
            delay(2000)
            // A first start wins even when logged in. A logged-in user is then split by the PIN
            // flag, and anyone not logged in gets PHONE_REQUIRED. Example: not first start, logged
            // in, PIN disabled gives AUTH_OK.
            val state = if(repository.isFirstStart()){
                AuthState.FIRST_START
            } else if(repository.isLoggedIn() && repository.isPinEnabled()){
                AuthState.PIN_REQUIRED
            } else if(repository.isLoggedIn() && !repository.isPinEnabled()){
                AuthState.AUTH_OK
            } else {
                AuthState.PHONE_REQUIRED
            }
            // postValue can be called from any thread; if several posts come before the main
            // thread handles them, only the last one is delivered.
            authStatus.postValue(SimpleResult.Success(state))
        }
    }

    /**
     * Emits the whole Retrofit Response, not just the body, so observers can also read the status
     * code and headers.
     */
    fun checkPhoneNumber(phone: String): LiveData<Result<Response<AuthResponse>>> = liveData(Dispatchers.IO) {
        emit(Result.Loading)
        try {
            val response = repository.checkPhoneNumber(phone)
            if (response.isSuccessful) {
                Log.d("TEST", "checkPhoneNumber Successful")
                // A null body leaves the stored PIN flag unchanged but still counts as Success.
                response.body()?.let {
                    repository.setPinEnabled(it.isHavePinCode)
                }
                emit(Result.Success(response))
            }
            else{
                Log.d("TEST", "checkPhoneNumber HttpException")
                // A non-2xx reply is wrapped, not thrown, so observers handle HTTP and transport
                // failures on the same Exception path.
                emit(Result.Exception(HttpException(response)))
            }
        } catch (e: Exception) {
            Log.d("TEST", "checkPhoneNumber Exception $e ")
            e.printStackTrace()
            // Also catches the IllegalStateException from error() in the other calls, so a null
            // body ends as Result.Exception rather than a crash.
            emit(Result.Exception(e))
        }
    }

    fun authWithCode(phone: String, code: Int): LiveData<Result<AuthWithCodeResponse>> = liveData(Dispatchers.IO) {
        emit(Result.Loading)
        try {
            val response = repository.authWithCode(phone, code)
            if (response.isSuccessful) {
                Log.d("TEST", "authWithCode Successful")
                // A 2xx reply with no body is turned into an exception that the catch below emits.
                val body = response.body() ?: error("authWithCode ERROR")
                // Credentials are saved only when the body's error code is 0. A non-zero code is
                // still emitted as Success, so the observer must check body.error itself.
                if(body.error.code == 0){
                    Log.d("TEST", "authWithCode SAVED USER DATA")
                    repository.setAuthToken(body.accessToken)
                    repository.setTokenExpiresTime(body.expiresIn)
                    repository.setPhoneLogin(phone)
                    // The logged-in flag is set after the token, expiry and phone are stored.
                    repository.setLoggedIn(true)
                }
                emit(Result.Success(body))
            }
            else{
                Log.d("TEST", "authWithCode HttpException")
                emit(Result.Exception(HttpException(response)))
            }
        } catch (e: Exception) {
            Log.d("TEST", "authWithCode Exception $e ")
            e.printStackTrace()
            emit(Result.Exception(e))
        }
    }

    fun authWithPin(phone: String, pin: Int): LiveData<Result<AuthWithPinResponse>> = liveData(Dispatchers.IO) {
        emit(Result.Loading)
        try {
            val response = repository.authWithPin(phone, pin)
            if (response.isSuccessful) {
                Log.d("TEST", "authWithPin Successful")
                val body = response.body() ?: error("authWithPin ERROR")
                if(body.error.code == 0){
                    Log.d("TEST", "authWithPin SAVED USER DATA")
                    repository.setAuthToken(body.accessToken)
                    repository.setTokenExpiresTime(body.expiresIn)
                    repository.setPhoneLogin(phone)
                    // Unlike authWithCode, a successful PIN login also marks the PIN as enabled,
                    // which sends later starts to PIN_REQUIRED.
                    repository.setPinEnabled(true)
                    repository.setLoggedIn(true)
                }
                emit(Result.Success(body))
            }
            else{
                Log.d("TEST", "authWithPin HttpException")
                emit(Result.Exception(HttpException(response)))
            }
        } catch (e: Exception) {
            Log.d("TEST", "authWithPin Exception $e ")
            e.printStackTrace()
            emit(Result.Exception(e))
        }
    }

    fun forgotPin(phone: String): LiveData<Result<ForgotPinResponse>> = liveData(Dispatchers.IO) {
        emit(Result.Loading)
        try {
            val response = repository.forgotPin(phone)
            if (response.isSuccessful) {
                Log.d("TEST", "forgotPin Successful")
                val body = response.body() ?: error("forgotPin ERROR")
                if(body.error.code == 0){
                }
                // Nothing is saved here. The body is passed on whatever its error code is.
                emit(Result.Success(body))
            }
            else{
                Log.d("TEST", "forgotPin HttpException")
                emit(Result.Exception(HttpException(response)))
            }
        } catch (e: Exception) {
            Log.d("TEST", "forgotPin Exception $e ")
            e.printStackTrace()
            emit(Result.Exception(e))
        }
    }

    fun restorePin(phone: String, pin: Int, code: Int): LiveData<Result<RestorePinResponse>> = liveData(Dispatchers.IO) {
        emit(Result.Loading)
        try {
            val response = repository.restorePin(phone, pin, code)
            if (response.isSuccessful) {
                Log.d("TEST", "forgotPin Successful")
                val body = response.body() ?: error("forgotPin ERROR")
                // Only the token and its expiry are replaced. The login flag, phone and PIN flag
                // stay as they were.
                if(body.error.code == 0){
                    Log.d("TEST", "restorePin SAVED USER DATA")
                    repository.setAuthToken(body.accessToken)
                    repository.setTokenExpiresTime(body.expiresIn)
                }
                emit(Result.Success(body))
            }
            else{
                Log.d("TEST", "forgotPin HttpException")
                emit(Result.Exception(HttpException(response)))
            }
        } catch (e: Exception) {
            Log.d("TEST", "forgotPin Exception $e ")
            e.printStackTrace()
            emit(Result.Exception(e))
        }
    }

    fun activateUser(activateCode: String, phoneNumber: String): LiveData<Result<Response<UserActivateResponse>>> = liveData(Dispatchers.IO) {
        emit(Result.Loading)
        try {
            // Only the code is sent; phoneNumber is just stored locally when the request succeeds.
            val response = repository.activateUser(activateCode)
            if (response.isSuccessful) {
                Log.d("TEST", "activateUser Successful")
                // The login and phone are saved on any 2xx reply, even when the body or its token
                // fields are null. Each token is stored only when present.
                repository.setLoggedIn(true)
                repository.setPhoneLogin(phoneNumber)
                response.body()?.authToken?.let {
                    repository.setAuthToken(it)
                }
                response.body()?.fingerprintToken?.let {
                    repository.setFingerprintToken(it)
                }
                emit(Result.Success(response))
            }
            else{
                Log.d("TEST", "activateUser HttpException")
                emit(Result.Exception(HttpException(response)))
            }
        } catch (e: Exception) {
            Log.d("TEST", "activateUser Exception $e ")
            e.printStackTrace()
            emit(Result.Exception(e))
        }
    }

    /**
     * The value stored here decides whether checkAuthStatus returns FIRST_START.
     */
    fun setFirstStart(isFirst: Boolean){
        repository.setFirstStart(isFirst)
    }

    fun setPhoneLogin(phone: String){
        repository.setPhoneLogin(phone)
    }

    fun getPhoneNumber(): String {
        return repository.getPhoneNumber()
    }

    fun setLoggedIn(status: Boolean){
        repository.setLoggedIn(status)
    }

    fun setAuthToken(token: String){
        repository.setAuthToken(token)
    }

    fun getAuthToken(): String {
        return repository.getAuthToken()
    }

    /**
     * True when the stored token is non-empty; the token's expiry is not checked.
     */
    fun isHasToken() = repository.getAuthToken().isNotEmpty()

    fun isBioEnabled() = repository.isBioEnabled()

    fun setBioEnabled(status: Boolean) {
        repository.setBioEnabled(status)
    }


}
