/*
 * Lists Transactions rows in a single layout. A row with no receipt shows a bold, capitalised
 * status, the sum and a hidden arrow. A row with a receipt shows the receipt sum and the receipt
 * text as a link. Tapping a row with a receipt passes the receipt string to onItemClick. setData
 * replaces the whole list each time.
 */
package com.tech.neurostore.ui.settings.history.adapter

import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.tech.neurostore.R
import com.tech.neurostore.data.model.Transactions
import com.tech.neurostore.utils.Utils

class HistoryPaymentAdapter : RecyclerView.Adapter<HistoryPaymentAdapter.ViewHolder>() {

    private val TAG = this::class.java.simpleName
    private val historyPaymentList: MutableList<Transactions> = mutableListOf()

    var onItemClick: ((String) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_receipt_payment, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(historyPaymentList[position])
    }

    override fun getItemCount() = historyPaymentList.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(historyTransactions: Transactions) {
            Log.d(TAG, "$historyTransactions")
            // A null receipt and an empty one both take the status branch.
            if (historyTransactions.receipt.isNullOrEmpty()) {
                itemView.findViewById<AppCompatTextView>(R.id.receiptTextView).apply {
                    setTextColor(itemView.context.getColor(R.color.colorTextBlack))
                    setTypeface(typeface, Typeface.BOLD)
                    // capitalize upper-cases only the first character of the localised status
                    // name.
                    text = Utils.TransactionStatus.getStatusName(
                        Utils.TransactionStatus.fromInt(
                            historyTransactions.status
                        ), itemView.context
                    ).capitalize()
                }
                // The amount is in hundredths, so 5000 is passed to the string as 50.0.
                itemView.findViewById<AppCompatTextView>(R.id.linkTextView).text =
                    itemView.context.resources.getString(
                        R.string.transaction_sum_text,
                        (historyTransactions.amount.toFloat() / 100)
                    )
                // INVISIBLE hides the arrow but keeps its space, so the row layout does not shift.
                itemView.findViewById<AppCompatImageView>(R.id.nextIconImageView).visibility =
                    View.INVISIBLE
                // A recycled row must not keep the receipt link of the row it showed before.
                itemView.setOnClickListener(null)
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.receiptTextView).text =
                    itemView.context.resources.getString(
                        R.string.transaction_receipt_text,
                        (historyTransactions.amount.toFloat() / 100)
                    )
                itemView.findViewById<AppCompatTextView>(R.id.linkTextView).text =
                    historyTransactions.receipt
                // Only rows with a non-empty receipt get a listener, so onItemClick is called only
                // when there is a receipt.
                itemView.setOnClickListener {
                    onItemClick?.let { it(historyTransactions.receipt) }
                }
            }
        }
    }

    /**
     * Clears the list before adding, so each call shows only newList. HistoryAdapter.setData
     * appends instead.
     */
    internal fun setData(newList: List<Transactions>) {
        historyPaymentList.clear()
        historyPaymentList.addAll(newList)
        notifyDataSetChanged()
    }

}
