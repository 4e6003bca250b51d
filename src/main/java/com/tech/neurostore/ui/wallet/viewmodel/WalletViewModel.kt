/*
 * Exposes wallet card operations to the UI. Fetching, adding and removing token cards each run on
 * the IO dispatcher as a LiveData that emits Loading and then a single result. Each response body
 * goes through checkAuthError, whose code 1 maps to Retry, 2 to Kick, and any other code to
 * Success. A separate status LiveData broadcasts card events so other observers can refresh. The
 * favourite card is kept through the repository; when none is stored, the first card of a loaded
 * list becomes the favourite.
 */
package com.tech.neurostore.ui.wallet.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import com.tech.neurostore.base.BaseViewModel
import com.tech.neurostore.data.model.ItemTokenCard
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.data.network.respopses.AddTokenCardResponse
import com.tech.neurostore.data.network.respopses.RemoveTokenCardResponse
import com.tech.neurostore.data.network.respopses.TokenCardListResponse
import kotlinx.coroutines.Dispatchers
import retrofit2.HttpException

class WalletViewModel : BaseViewModel() {

    /**
     * Events pushed through status; ChangedFavoriteCard carries the new favourite so observers
     * need not query the repository.
     */
    sealed class CardStatus {
        object AddedCard : CardStatus()
        object RemoveCard : CardStatus()
        data class ChangedFavoriteCard(val card: ItemTokenCard) : CardStatus()
    }

    /**
     * Written with postValue because onRemoveCard and onChangedFavoriteCard are also reached from
     * IO-dispatcher coroutines, where setValue would not be allowed.
     */
    val status = MutableLiveData<CardStatus>()

    fun onAddedCard() {
        status.postValue(CardStatus.AddedCard)
    }

    fun onRemoveCard() {
        status.postValue(CardStatus.RemoveCard)
    }

    fun onChangedFavoriteCard(card: ItemTokenCard) {
        status.postValue(CardStatus.ChangedFavoriteCard(card))
    }

    fun getTokenCardList(): LiveData<Result<TokenCardListResponse>> =
        liveData(Dispatchers.IO) {
            emit(Result.Loading)
            try {
                val response = repository.getTokenCardList()
                if (response.isSuccessful) {
                    Log.d("TEST", "getTokenCardList Successful")
                    // A null body makes error() throw IllegalStateException, which the catch below
                    // turns into Result.Exception.
                    response.body()?.let {
                        when (checkAuthError(it.error).code) {
                            0 -> {
                                // Stores a default favourite before Success is emitted, so
                                // observers of the list already find it in the repository.
                                initFavoriteFromList(it.cardList)
                                emit(Result.Success(it))
                            }
                            1 -> emit(Result.Retry)
                            2 -> emit(Result.Kick)
                            else -> emit(Result.Success(it))
                        }
                    } ?: error("getTokenCardList ERROR")
                } else {
                    Log.d("TEST", "getTokenCardList HttpException")
                    // A non-2xx response is wrapped in HttpException instead of being thrown, so
                    // the UI sees it the same way as a caught failure.
                    emit(Result.Exception(HttpException(response)))
                }
            } catch (e: Exception) {
                Log.d("TEST", "getTokenCardList Exception $e ")
                e.printStackTrace()
                emit(Result.Exception(e))
            }
        }

    fun addTokenCard(
        number: String,
        expireYear: String,
        expireMonth: String,
        cvv: String,
        name: String?,
        description: String?
    ): LiveData<Result<AddTokenCardResponse>> =
        liveData(Dispatchers.IO) {
            emit(Result.Loading)
            try {
                val response =
                    repository.addTokenCard(number, expireYear, expireMonth, cvv, name, description)
                if (response.isSuccessful) {
                    Log.d("TEST", "addTokenCard Successful")
                    response.body()?.let {
                        // There is no separate branch for code 0: it emits Success without posting
                        // CardStatus.AddedCard.
                        when (checkAuthError(it.error).code) {
                            1 -> emit(Result.Retry)
                            2 -> emit(Result.Kick)
                            else -> emit(Result.Success(it))
                        }
                    } ?: error("addTokenCard ERROR")
                } else {
                    Log.d("TEST", "addTokenCard HttpException")
                    emit(Result.Exception(HttpException(response)))
                }
            } catch (e: Exception) {
                Log.d("TEST", "addTokenCard Exception $e ")
                e.printStackTrace()
                emit(Result.Exception(e))
            }
        }

    fun removeTokenCard(
        uuid: String
    ): LiveData<Result<RemoveTokenCardResponse>> =
        liveData(Dispatchers.IO) {
            emit(Result.Loading)
            try {
                val response = repository.removeTokenCard(uuid)
                if (response.isSuccessful) {
                    Log.d("TEST", "removeTokenCard Successful")
                    response.body()?.let {
                        when (checkAuthError(it.error).code) {
                            0 -> {
                                // Posts RemoveCard before emitting Success, so status observers
                                // may react before the caller of this LiveData does.
                                onRemoveCard()
                                emit(Result.Success(it))
                            }
                            1 -> emit(Result.Retry)
                            2 -> emit(Result.Kick)
                            else -> emit(Result.Success(it))
                        }
                    } ?: error("removeTokenCard ERROR")
                } else {
                    Log.d("TEST", "removeTokenCard HttpException")
                    emit(Result.Exception(HttpException(response)))
                }
            } catch (e: Exception) {
                Log.d("TEST", "removeTokenCard Exception $e ")
                e.printStackTrace()
                emit(Result.Exception(e))
            }
        }

    /**
     * Persists first and then posts ChangedFavoriteCard, so observers reading getFavoriteCard get
     * the new card.
     */
    fun saveFavoriteCard(card: ItemTokenCard) {
        repository.saveFavoriteCard(card)
        onChangedFavoriteCard(card)
    }

    fun getFavoriteCard() = repository.getFavoriteCard()

    /**
     * Stores null without posting any status event, so observers are not told the favourite was
     * cleared.
     */
    fun clearFavoriteCard() {
        repository.saveFavoriteCard(null)
    }

    /**
     * Sets isFavorite on items in place and returns the same list. Example: stored favourite id 7,
     * list ids [3, 7] gives card 7 flagged; a stored id not in the list flags nothing. Other
     * items' flags are never cleared.
     */
    fun getListWithFavorite(cardList: List<ItemTokenCard>): List<ItemTokenCard> {
        val favCard = getFavoriteCard()
        return if (favCard != null) {
            cardList.find { it.id == favCard.id }?.apply {
                isFavorite = true
            }
            cardList
        } else {
            // With no stored favourite, the first card becomes the favourite and is saved, which
            // also posts ChangedFavoriteCard. An empty list is returned unchanged.
            cardList.firstOrNull()?.apply {
                isFavorite = true
                saveFavoriteCard(this)
            }
            cardList
        }
    }

    /**
     * Acts only when the list is non-empty and no favourite is stored. Unlike getListWithFavorite,
     * it does not flag an already stored favourite in the list.
     */
    fun initFavoriteFromList(data: List<ItemTokenCard>) {
        val favCard = getFavoriteCard()
        if (data.isNotEmpty() && favCard == null) {
            data.first().also {
                it.isFavorite = true
                saveFavoriteCard(it)
            }
        }
    }
}
