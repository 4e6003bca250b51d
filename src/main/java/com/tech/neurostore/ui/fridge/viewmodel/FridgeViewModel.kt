/*
 * Turns fridge door events from a message consumer and two fridge requests from the repository
 * into LiveData for the UI. connectToFridge registers a callback on the consumer, which posts each
 * known action string to fridgeStatus; open and close are also stored in fridgeStatusCache.
 * validateFridge and paymentFridge each return a fresh LiveData that emits Loading and then one
 * outcome: Success, Retry, Kick or Exception. connectToFridge must run before any status arrives,
 * and onCleared closes the connection when the ViewModel goes away.
 */
package com.tech.neurostore.ui.fridge.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import com.tech.neurostore.base.BaseViewModel
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.data.network.respopses.PaymentFridgeResponse
import com.tech.neurostore.data.network.respopses.ValidationFridgeResponse
import com.tech.neurostore.utils.socket.RabbitConsumer
import com.tech.neurostore.utils.toMD5
import kotlinx.coroutines.Dispatchers
import retrofit2.HttpException

class FridgeViewModel : BaseViewModel() {

    private val TAG = FridgeViewModel::class.simpleName

    /**
     * Built on first access, from either connectToFridge or onCleared; its argument is the
     * repository's phone number hashed with toMD5.
     */
    private val rabbitConsumer by lazy { RabbitConsumer(repository.getPhoneNumber().toMD5()) }
    /**
     * Holds the raw JSON action strings; the consumer callback updates it with postValue so that
     * it can be called from a non-main thread.
     */
    val fridgeStatus = MutableLiveData<String>()

    /**
     * Keeps the last open or close action; a processing message leaves it unchanged. It is
     * readable from outside but written only through sendFridgeStatusCache.
     */
    var fridgeStatusCache: String = ""
        private set

    private fun sendFridgeStatusCache(status: String) {
        fridgeStatusCache = status
        Log.d(TAG, "Fridge New Status $fridgeStatusCache")
    }

    override fun onCleared() {
        rabbitConsumer.closeConnection()
        super.onCleared()
    }

    fun connectToFridge() {
        rabbitConsumer.connect(
            { _, message ->
                Log.d("TESTRABBIT", "RABBIT ACTION -> " + String(message.body, Charsets.UTF_8))
                // Compares the whole body as text, so it must match exactly. For example,
                // {"action": "open"} with an added space matches no branch and is dropped
                // silently.
                when (String(message.body, Charsets.UTF_8)) {
                    "{\"action\":\"processing\"}" -> {
                        Log.d("RabbitConsumer", "FRIDGE_ACTION_PROCESSING")
                        fridgeStatus.postValue("{\"action\":\"processing\"}")
                        // After processing is posted, the connection is closed, so no later open
                        // or close messages are received.
                        rabbitConsumer.closeConnection()
                    }
                    "{\"action\":\"close\"}" -> {
                        Log.d("RabbitConsumer", "FRIDGE_ACTION_CLOSE")
                        sendFridgeStatusCache("{\"action\":\"close\"}")
                        fridgeStatus.postValue("{\"action\":\"close\"}")
                    }
                    "{\"action\":\"open\"}" -> {
                        Log.d("RabbitConsumer", "FRIDGE_ACTION_OPEN")
                        sendFridgeStatusCache("{\"action\":\"open\"}")
                        fridgeStatus.postValue("{\"action\":\"open\"}")
                    }
                }
            },
            { consumerTag ->
                Log.d("RabbitConsumer", consumerTag + " was canceled")
            }
        )

    }

    /**
     * Resets both the cache and the LiveData. Because it uses setValue, it must be called on the
     * main thread, and observers receive null.
     */
    fun clearFridgeStatusCache(){
        Log.d("RabbitConsumer", "clearFridgeStatus\u0421ache")
        sendFridgeStatusCache("")
        fridgeStatus.value = null
        Log.d("RabbitConsumer", "\u0421ache is clear $fridgeStatusCache")
    }

    fun validateFridge(fridgeToken: String): LiveData<Result<ValidationFridgeResponse>> {
        // The block runs on the IO dispatcher once the LiveData is observed. Each call makes a new
        // request.
        return liveData(Dispatchers.IO) {
            emit(Result.Loading)
            try {
                repository.validateFridge(fridgeToken).let { response ->
                    if (response.isSuccessful) {
                        Log.d("TEST", "validateFridge Successful")
                        // A successful response with no body throws here. The catch below turns
                        // that into Result.Exception.
                        response.body()?.let {
                            val authStatus = checkAuthError(it.error)
                            // Auth status: 1 asks for a retry, 2 kicks the user out
                            when (authStatus.code) {
                                1 -> emit(Result.Retry)
                                2 -> emit(Result.Kick)
                                else -> emit(Result.Success(it))
                            }
                        } ?: throw IllegalStateException("validateFridge ERROR")
                    } else {
                        Log.d("TEST", "validateFridge HttpException")
                        // A response with a non-2xx status is wrapped in an HttpException and
                        // emitted rather than thrown.
                        emit(Result.Exception(HttpException(response)))
                    }
                }
            } catch (e: Exception) {
                Log.d("TEST", "validateFridge Exception $e ")
                e.printStackTrace()
                // Any failure, whether network, parsing or a missing body, ends the stream with
                // Result.Exception instead of crashing.
                emit(Result.Exception(e))
            }
        }
    }

    /**
     * Follows the same flow as validateFridge, but also sends the card token with the fridge
     * token.
     */
    fun paymentFridge(
        fridgeToken: String,
        tokenCardID: String
    ): LiveData<Result<PaymentFridgeResponse>> {
        return liveData(Dispatchers.IO) {
            emit(Result.Loading)
            try {
                repository.paymentFridge(fridgeToken, tokenCardID).let { response ->
                    if (response.isSuccessful) {
                        Log.d("TEST", "paymentFridge Successful")
                        // The body is read here only so its error code can be logged.
                        val body = response.body()
                        Log.d("FRIDGE", "response code ${body?.error?.code}")
                        response.body()?.let {
                            val authStatus = checkAuthError(it.error)
                            Log.d("TEST", "OLOLO ${authStatus.code}")
                            // Auth status: 1 asks for a retry, 2 kicks the user out
                            when (authStatus.code) {
                                1 -> emit(Result.Retry)
                                2 -> emit(Result.Kick)
                                else -> emit(Result.Success(it))
                            }
                        } ?: throw IllegalStateException("paymentFridge ERROR")
                    } else {
                        Log.d("TEST", "paymentFridge HttpException")
                        emit(Result.Exception(HttpException(response)))
                    }
                }
            } catch (e: Exception) {
                Log.d("TEST", "paymentFridge Exception $e ")
                e.printStackTrace()
                emit(Result.Exception(e))
            }
        }
    }
}
