/*
 * Two-state outcome: typed success data or a caught exception.
 */
package com.tech.neurostore.data.network

sealed class SimpleResult<out R> {
    data class Success<out T>(val data: T) : SimpleResult<T>()
    data class Exception(val exception: java.lang.Exception) : SimpleResult<Nothing>()
}
