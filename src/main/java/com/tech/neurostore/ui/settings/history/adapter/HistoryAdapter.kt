/*
 * Feeds a RecyclerView with a mixed list of HistoryHeader and HistoryEntry items and picks a
 * header or payment row layout by item type. It also implements the sticky header interface, so a
 * decoration can find, inflate and fill the header of the section above any position. setData
 * appends pages rather than replacing them, and clearData empties the list; both refresh the whole
 * list. Taps on payment rows reach onItemClick with the bound entry.
 */
package com.tech.neurostore.ui.settings.history.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.tech.neurostore.R
import com.tech.neurostore.data.model.HistoryEntry
import com.tech.neurostore.data.model.HistoryHeader
import com.tech.neurostore.utils.Utils

class HistoryAdapter : RecyclerView.Adapter<HistoryAdapter.ViewHolder>(),
    StickyHeaderItemDecoration.StickyHeaderInterface {

    private val TAG = this::class.java.simpleName
    /**
     * Only HistoryHeader and HistoryEntry are recognised. Order defines the sections: each header
     * is followed by the entries under it.
     */
    private val historyList: MutableList<Any> = mutableListOf()

    var onItemClick: ((HistoryEntry) -> Unit)? = null

    /**
     * Holds whichever header was bound last, so it follows bind order rather than scroll position.
     * clearData resets it to null.
     */
    var lastHistoryHeader: HistoryHeader? = null

    companion object {
        /**
         * These view type values come from getItemViewType. Any other item gets -1 and an empty
         * View.
         */
        const val HISTORY_HEADER = 0
        const val HISTORY_PAYMENT = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // An unknown view type gets a bare View, and onBindViewHolder leaves it unbound.
        val itemView = when (viewType) {
            HISTORY_HEADER -> LayoutInflater.from(parent.context)
                .inflate(R.layout.item_history_header, parent, false)
            HISTORY_PAYMENT -> LayoutInflater.from(parent.context)
                .inflate(R.layout.item_history_payment, parent, false)

            else -> View(parent.context)
        }
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Items of any other type fall through and leave the row as it is.
        when (historyList[position]) {
            is HistoryHeader -> {
                holder.bindHeader(historyList[position] as HistoryHeader)
            }
            is HistoryEntry -> {
                holder.bindTransaction(historyList[position] as HistoryEntry)
            }
        }
    }

    override fun getItemCount() = historyList.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindHeader(historyHeader: HistoryHeader) {
            lastHistoryHeader = historyHeader
            itemView.findViewById<AppCompatTextView>(R.id.itemHistoryHeaderText).text = historyHeader.header
        }

        fun bindTransaction(historyEntry: HistoryEntry) {
            Log.d(TAG, "bindTransaction $historyEntry")
            // Glide loads the fridge logo, or the default drawable resource when the logo is null.
            Glide.with(itemView.context)
                .load(historyEntry.fridge.logo ?: R.drawable.vec_icon_transaction_history_default)
                .into(itemView.findViewById<AppCompatImageView>(R.id.itemHistoryPaymentIcon))

            itemView.findViewById<AppCompatTextView>(R.id.itemHistoryPaymentStatus).text =
                Utils.TransactionStatus.getStatusName(
                    Utils.TransactionStatus.fromInt(historyEntry.status),
                    itemView.context
                )
            itemView.findViewById<AppCompatTextView>(R.id.itemHistoryPaymentName).text =
                historyEntry.fridge.name
            // The amount is divided by 100 as a float before formatting, so 12345 becomes 123.45.
            itemView.findViewById<AppCompatTextView>(R.id.itemHistoryPaymentAmount).text =
                itemView.context.resources.getString(R.string.history_payment_amount, (historyEntry.amount.toFloat() / 100))
            // Passes the entry bound here: adapterPosition is NO_POSITION until the next layout after
            // a page is appended.
            itemView.setOnClickListener {
                onItemClick?.let { it(historyEntry) }
            }
        }
    }

    fun setData(newList: List<Any>) {
        // Appends to the existing items. Call clearData before loading a fresh list, or the old
        // items remain.
        historyList.addAll(newList)
        notifyDataSetChanged()
    }

    fun clearData(){
        lastHistoryHeader = null
        historyList.clear()
        notifyDataSetChanged()
    }

    override fun getItemViewType(itemPosition: Int): Int {
        return when (historyList[itemPosition]) {
            is HistoryHeader -> HISTORY_HEADER
            is HistoryEntry -> HISTORY_PAYMENT
            else -> -1
        }
    }

    /**
     * Walks back from itemPosition, inclusive, to the nearest header. For the list [H, E, E, H,
     * E], position 2 gives 0 and position 3 gives 3. It returns null when no header comes before
     * the position, for example when the list starts with an entry.
     */
    override fun getHeaderPositionForItem(itemPosition: Int): Int? {
        var pos = itemPosition
        while (pos >= 0) {
            if (isHeader(pos))
                return pos
            pos--
        }
        return null
    }

    /**
     * Expects headerPosition to hold a HistoryHeader, as getHeaderPositionForItem returns. Any
     * other item makes the cast throw.
     */
    override fun bindHeaderData(header: View, headerPosition: Int) {
        val historyHeader = historyList[headerPosition] as HistoryHeader
        header.findViewById<AppCompatTextView>(R.id.itemHistoryHeaderText).text = historyHeader.header
    }

    override fun isHeader(itemPosition: Int): Boolean {
        return historyList[itemPosition] is HistoryHeader
    }

    /**
     * Every sticky header uses the HISTORY_HEADER row layout, so bindHeaderData can find
     * itemHistoryHeaderText in it.
     */
    override fun getHeaderLayout(headerPosition: Int): Int {
        return R.layout.item_history_header
    }
}
