/*
 * Posts one-shot UI actions through a single LiveData, keeps the set of product ids the user has
 * marked, and wraps four repository calls in liveData builders running on the IO dispatcher. Each
 * network builder emits Loading first, then Retry, Kick, Success or Exception depending on the
 * response. Changing the selection set posts UpdateWishProduct so observers can redraw.
 * generateSelectedProductList is meant to seed the set from a loaded menu before add and remove
 * calls adjust it.
 */
package com.tech.neurostore.ui.menu.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import com.tech.neurostore.base.BaseViewModel
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.data.network.requests.PropositionMessageResponse
import com.tech.neurostore.data.network.respopses.Category
import com.tech.neurostore.data.network.respopses.FridgeMenuResponse
import com.tech.neurostore.data.network.respopses.Menu
import com.tech.neurostore.data.network.respopses.Product
import com.tech.neurostore.data.network.respopses.PropositionResponse
import kotlinx.coroutines.Dispatchers
import retrofit2.HttpException

class MenuViewModel : BaseViewModel() {

    /**
     * postValue lets callers on any thread post, but LiveData keeps only the latest value, so
     * actions posted in quick succession before the main thread dispatches can replace earlier
     * ones.
     */
    private val state = MutableLiveData<Action>()

    val actionState: LiveData<Action>
        get() = state

    /**
     * Parameterless actions are singletons; the two data classes carry the product id the observer
     * should act on.
     */
    sealed class Action {
        object Stale : Action()
        object SendWishProduct : Action()
        object RemoveAllWishProduct : Action()
        object UpdateWishProduct : Action()

        data class AddedWishProduct(val productId: Int) : Action()
        data class RemovedWishProduct(val productId: Int) : Action()
    }

    fun onStale() {
        state.postValue(Action.Stale)
    }

    fun sendWishProduct() {
        state.postValue(Action.SendWishProduct)
    }

    private fun updateWishProduct() {
        state.postValue(Action.UpdateWishProduct)
    }

    fun addedWishProduct(productId: Int) {
        state.postValue(Action.AddedWishProduct(productId))
    }

    fun removedWishProduct(productId: Int) {
        state.postValue(Action.RemovedWishProduct(productId))
    }

    /**
     * A set, so adding an id that is already present changes nothing.
     */
    val selectedProductList = mutableSetOf<Int>()

    /**
     * The set is not cleared first, so calling this again merges new marks into the existing ones.
     * For example, a menu whose products 4 and 7 have voice.isMy true adds 4 and 7. Unlike the
     * mutators below, it posts no action.
     */
    fun generateSelectedProductList(menu: List<Menu>) {
        menu.forEach { menuCategory ->
            menuCategory.productsList.forEach { product ->
                if (product.voice.isMy) {
                    selectedProductList.add(product.id)
                }
            }
        }
    }

    /**
     * Each mutator posts UpdateWishProduct even when the set did not change, for example when
     * removing an id that was never added.
     */
    fun addToSelectedProductList(productId: Int) {
        selectedProductList.add(productId)
        updateWishProduct()
    }

    fun removeFromSelectedProductList(productId: Int) {
        selectedProductList.remove(productId)
        updateWishProduct()
    }

    fun clearSelectedProductList() {
        selectedProductList.clear()
        updateWishProduct()
    }

    /**
     * The builder starts when the returned LiveData gains an active observer, so each call to this
     * method makes its own request.
     */
    fun getFridgeMenu(fridgeToken: String): LiveData<Result<FridgeMenuResponse>> = liveData(Dispatchers.IO) {
        emit(Result.Loading)
        try {
            val response = repository.getFridgeMenu(fridgeToken)

            if (response.isSuccessful) {
                Log.d("TEST", "getFridgeMenu Successful")
                // A successful response with no body throws here, inside the try, and surfaces as
                // Result.Exception.
                val body = response.body() ?: error("getCertificates ERROR")
                // The code from checkAuthError picks the result: 1 becomes Retry, 2 becomes Kick,
                // and any other value passes the body through as Success.
                when (checkAuthError(body.error).code) {
                    1 -> emit(Result.Retry)
                    2 -> emit(Result.Kick)
                    else -> emit(Result.Success(body))
                }
            } else {
                Log.d("TEST", "getFridgeMenu HttpException")
                // Non-2xx responses are wrapped in HttpException rather than thrown, so they skip
                // the catch block below.
                emit(Result.Exception(HttpException(response)))
            }
        } catch (e: Exception) {
            // Any exception from the repository call or the null-body check ends up here as
            // Result.Exception.
            Log.d("TEST", "getFridgeMenu Exception $e ")
            e.printStackTrace()
            emit(Result.Exception(e))
        }
    }

    /**
     * Same flow as getFridgeMenu, but it calls the repository's getAllFridgeMenu.
     */
    fun getAllFridgeMenu(fridgeToken: String): LiveData<Result<FridgeMenuResponse>> = liveData(Dispatchers.IO) {
        emit(Result.Loading)
        try {
            val response = repository.getAllFridgeMenu(fridgeToken)

            if (response.isSuccessful) {
                Log.d("TEST", "getAllFridgeMenu Successful")
                val body = response.body() ?: error("getAllFridgeMenu ERROR")
                when (checkAuthError(body.error).code) {
                    1 -> emit(Result.Retry)
                    2 -> emit(Result.Kick)
                    else -> emit(Result.Success(body))
                }
            } else {
                Log.d("TEST", "getAllFridgeMenu HttpException")
                emit(Result.Exception(HttpException(response)))
            }
        } catch (e: Exception) {
            Log.d("TEST", "getAllFridgeMenu Exception $e ")
            e.printStackTrace()
            emit(Result.Exception(e))
        }
    }

    /**
     * Builds a list with a leading combined category rather than reordering anything. Every
     * product is flattened in its original order into one extra entry under categoryAll. For
     * example, A[1,2] and B[3] give [All[1,2,3], A, B], and an empty menu gives a single All entry
     * with no products.
     */
    fun sortMenu(menu: List<Menu>, categoryAll: Category): List<Menu> {
        val sortedMenu = ArrayList<Menu>()
        val productList = ArrayList<Product>()

        menu.forEach { menuCategory ->
            sortedMenu.add(menuCategory)

            menuCategory.productsList.forEach { product ->
                productList.add(product)
            }
        }
        // The combined entry is inserted only after the loop, once productList holds every
        // product, so it ends up first.
        sortedMenu.add(0, Menu(categoryAll, productList))
        return sortedMenu
    }

    /**
     * Sends the chosen product ids for the fridge, with the same result mapping as the menu
     * requests.
     */
    fun sendProposition(fridgeToken: String, productsId: List<Int>): LiveData<Result<PropositionResponse>> = liveData(Dispatchers.IO) {
        emit(Result.Loading)
        try {
            val response = repository.sendProposition(fridgeToken, productsId)

            if (response.isSuccessful) {
                Log.d("TEST", "sendProposition Successful")
                val body = response.body() ?: error("sendProposition ERROR")
                when (checkAuthError(body.error).code) {
                    1 -> emit(Result.Retry)
                    2 -> emit(Result.Kick)
                    else -> emit(Result.Success(body))
                }
            } else {
                Log.d("TEST", "sendProposition HttpException")
                emit(Result.Exception(HttpException(response)))
            }
        } catch (e: Exception) {
            Log.d("TEST", "sendProposition Exception $e ")
            e.printStackTrace()
            emit(Result.Exception(e))
        }
    }

    /**
     * Sends a free-text message for the fridge, with the same result mapping as the other
     * requests.
     */
    fun sendMessageProposition(fridgeToken: String, message: String): LiveData<Result<PropositionMessageResponse>> = liveData(Dispatchers.IO) {
        emit(Result.Loading)
        try {
            val response = repository.sendMessageProposition(fridgeToken, message)

            if (response.isSuccessful) {
                Log.d("TEST", "sendMessageProposition Successful")
                val body = response.body() ?: error("sendMessageProposition ERROR")
                when (checkAuthError(body.error).code) {
                    1 -> emit(Result.Retry)
                    2 -> emit(Result.Kick)
                    else -> emit(Result.Success(body))
                }
            } else {
                Log.d("TEST", "sendMessageProposition HttpException")
                emit(Result.Exception(HttpException(response)))
            }
        } catch (e: Exception) {
            Log.d("TEST", "sendMessageProposition Exception $e ")
            e.printStackTrace()
            emit(Result.Exception(e))
        }
    }

}
