/*
 * Exposes payment history and payment detail requests as LiveData streams of Result. Each method
 * returns a new liveData block that runs the repository call on the IO dispatcher. It emits
 * Loading first and then exactly one outcome: Retry, Kick, Success or Exception. The outcome
 * depends on the HTTP status, the response body and the code that checkAuthError returns for the
 * body's error field.
 */
package com.tech.neurostore.ui.settings.history.viewmodel

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData

import com.tech.neurostore.base.BaseViewModel
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.data.network.respopses.HistoryResponse
import com.tech.neurostore.data.network.respopses.PaymentDetailResponse

import kotlinx.coroutines.Dispatchers

import retrofit2.HttpException

class HistoryViewModel : BaseViewModel() {

    /**
     * The page number goes to the repository unchanged, and each call builds a separate LiveData,
     * so every page needs its own observer.
     */
    fun getPaymentHistory(page: Int): LiveData<Result<HistoryResponse>> =
        liveData(Dispatchers.IO) {
            // Observers see Loading before the network call starts, which lets the UI show
            // progress.
            emit(Result.Loading)
            try {
                val response = repository.getPaymentHistory(page)
                if (response.isSuccessful) {
                    Log.d("TEST", "getPaymentHistory Successful")

                    // A successful response with no body throws IllegalStateException here, and
                    // the catch below turns it into Result.Exception.
                    val data = response.body()
                        ?: error("getPaymentHistory ERROR")
                    // Code 1 maps to Retry and 2 maps to Kick. Any other code, for example 0,
                    // delivers the body as Success.
                    when (checkAuthError(data.error).code) {
                        1 -> emit(Result.Retry)
                        2 -> emit(Result.Kick)
                        else -> {
                            emit(Result.Success(data))
                        }
                    }
                } else {
                    Log.d("TEST", "getPaymentHistory HttpException")
                    // A non-2xx status is wrapped in HttpException so observers can read the
                    // status and error body.
                    emit(Result.Exception(HttpException(response)))
                }
            } catch (ex: Exception) {
                Log.d("TEST", "getPaymentHistory Exception $ex ")
                ex.printStackTrace()
                emit(Result.Exception(ex))
            }
        }

    fun getPaymentDetail(id: Int): LiveData<Result<PaymentDetailResponse>> =
        liveData(Dispatchers.IO) {
            emit(Result.Loading)
            try {
                val response = repository.getPaymentDetail(id)
                if (response.isSuccessful) {
                    Log.d("TEST", "getPaymentDetail Successful")

                    val data = response.body()
                        ?: error("getPaymentDetail ERROR")

                    // This uses the same auth-code mapping as getPaymentHistory, so changes to the
                    // codes must be made in both methods.
                    when (checkAuthError(data.error).code) {
                        1 -> emit(Result.Retry)
                        2 -> emit(Result.Kick)
                        else -> {
                            emit(Result.Success(data))
                        }
                    }
                } else {
                    Log.d("TEST", "getPaymentDetail HttpException")
                    emit(Result.Exception(HttpException(response)))
                }
            } catch (ex: Exception) {
                Log.d("TEST", "getPaymentDetail Exception $ex ")
                ex.printStackTrace()
                emit(Result.Exception(ex))
            }
        }
}
