/*
 * Wraps the repository's fridge-details call in a LiveData whose block runs on the IO dispatcher
 * and reports progress as Result values. It emits Loading first, then Retry, Kick, Success or
 * Exception, based on the HTTP status, the auth check of the body's error, and any thrown
 * exception.
 */
package com.tech.neurostore.ui.info.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.tech.neurostore.base.BaseViewModel
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.data.network.respopses.FridgeDetailsResponse
import kotlinx.coroutines.Dispatchers
import retrofit2.HttpException

class InfoViewModel : BaseViewModel() {

    /**
     * The block starts when the LiveData gains an active observer, so every new LiveData from this
     * method means a new network request.
     */
    fun getFridgeDetails(fridgeToken: String): LiveData<Result<FridgeDetailsResponse>> = liveData(Dispatchers.IO) {
        emit(Result.Loading)
        try {
            repository.getFridgeDetails(fridgeToken).run {
                if (isSuccessful) {
                    Log.d("TEST", "getFridgeDetails Successful")
                    // A successful response with no body throws IllegalStateException here, and
                    // the catch below emits it as Result.Exception.
                    val data = body() ?: error("getFridgeDetails ERROR")
                    val authError = checkAuthError(data.error)
                    // 1 asks for a retry, 2 ends the session
                    when (authError.code) {
                        1 -> {
                            emit(Result.Retry)
                        }
                        2 -> {
                            emit(Result.Kick)
                        }
                        else -> {
                            // Passes the whole response through, and the caller still checks the
                            // response's own error code.
                            emit(Result.Success(data))
                        }
                    }
                } else {
                    Log.d("TEST", "getFridgeDetails HttpException")
                    // Non-2xx responses become an HttpException built from this Response and are
                    // emitted without being thrown.
                    emit(Result.Exception(HttpException(this)))
                }
            }
        } catch (e: Exception) {
            Log.d("TEST", "getFridgeDetails Exception $e ")
            e.printStackTrace()
            emit(Result.Exception(e))
        }
    }
}
