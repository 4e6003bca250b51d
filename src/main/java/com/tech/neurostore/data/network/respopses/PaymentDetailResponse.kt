/*
 * Gson body of getPaymentDetail: an error status and the Transactions list read from
 * transactions_list for the requested id.
 */
package com.tech.neurostore.data.network.respopses

import com.google.gson.annotations.SerializedName
import com.tech.neurostore.data.model.ResponseStatus
import com.tech.neurostore.data.model.Transactions

data class PaymentDetailResponse(
    @SerializedName("error") val error: ResponseStatus,
    @SerializedName("transactions_list") val transactionsList: List<Transactions>
)
