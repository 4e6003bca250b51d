/*
 * Models a network call outcome: typed success, failure message, caught exception, or Loading,
 * Retry and Kick signals.
 */
package com.tech.neurostore.data.network

sealed class Result<out R> {

    data class Success<out T>(val data: T) : Result<T>()
    data class Failure(val message: String) : Result<Nothing>()
    data class Exception(val exception: java.lang.Exception) : Result<Nothing>()
    object Loading: Result<Nothing>()
    object Retry: Result<Nothing>()
    object Kick: Result<Nothing>()

}
