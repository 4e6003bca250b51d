/*
 * Shows wallet rows in a RecyclerView: token cards followed by a single add-card button row.
 * Callers replace the contents through setData, setOnlyButton or clear, and each of these rebuilds
 * the shared cardList and calls notifyDataSetChanged. getItemViewType maps each element's runtime
 * class to a view type, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * fills it, so all three must agree on the same classes. User taps are not handled here but
 * forwarded to the CardListener passed in.
 */
package com.tech.neurostore.ui.wallet.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.tech.neurostore.R
import com.tech.neurostore.data.model.ItemTokenCard
import com.tech.neurostore.utils.views.MaskWatcher

import io.card.payment.CardType

class WalletAdapter(
    private val context: Context,
    private val cardListener: CardListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds mixed element types, and row order is list order; onBindViewHolder ignores elements
     * that are neither ItemAddCard nor ItemTokenCard.
     */
    private val cardList: MutableList<Any> = mutableListOf() // список карт + кнопка добавления

    /**
     * Before any setData call the list shows just the button, so getItemCount starts at 1.
     */
    init {
        cardList.add(
            ItemAddCard(context.resources.getString(R.string.wallet_add_card))
        )
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Unknown types (-1 from getItemViewType) get a bare View, so such rows render empty
        // instead of failing.
        return when (viewType) {
            ITEM_ADD_CARD -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_wallet_add_card, parent, false)
                UniversalViewHolder(view)
            }
            ITEM_CARD -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_wallet_card, parent, false)
                UniversalViewHolder(view)
            }
            else -> {
                UniversalViewHolder(View(parent.context))
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = cardList[position]

        if (item is ItemAddCard) {
            bindAddCard(holder, item)
        } else if (item is ItemTokenCard) {
            bindTokenCard(holder, item)
        }
    }

    override fun getItemCount(): Int = cardList.size

    /**
     * The type comes from the element's class, not its position; e.g. after setData with two
     * cards, positions 0 and 1 give ITEM_CARD and position 2 gives ITEM_ADD_CARD.
     */
    override fun getItemViewType(position: Int): Int {
        val item = cardList[position]
        return when (item) {
            is ItemAddCard -> ITEM_ADD_CARD
            is ItemTokenCard -> ITEM_CARD
            else -> -1
        }
    }

    /**
     * Replaces all rows with data and appends the button last; an empty list leaves only the
     * button, as setOnlyButton does.
     */
    fun setData(data: List<Any>) {
        cardList.clear()
        cardList.addAll(data)
        cardList.add(
            ItemAddCard(context.resources.getString(R.string.wallet_add_card))
        )

        notifyDataSetChanged()
    }

    fun setOnlyButton() {
        cardList.clear()
        cardList.add(
            ItemAddCard(context.resources.getString(R.string.wallet_add_card))
        )
        notifyDataSetChanged()
    }

    /**
     * Unlike setData and setOnlyButton, this also removes the button, leaving zero rows.
     */
    fun clear() {
        cardList.clear()
        notifyDataSetChanged()
    }

    /**
     * Marks the card whose id equals favoriteId and unmarks all others; if none matches, no card
     * stays favorite. Only the flag changes here, and the star follows on the rebind triggered
     * below.
     */
    fun setFavorite(favoriteId: String) {
        cardList.filterIsInstance<ItemTokenCard>().forEach { card ->
            if (card.id == favoriteId) card.isFavorite = true else card.isFavorite = false
        }
        notifyDataSetChanged()
    }

    private fun bindAddCard(holder: RecyclerView.ViewHolder, item: ItemAddCard) {
        holder.itemView.apply {
            this.findViewById<AppCompatTextView>(R.id.itemWalletAddCardTitle).text = item.header

            setOnClickListener {
                cardListener.addCard()
            }
        }
    }

    private fun bindTokenCard(holder: RecyclerView.ViewHolder, card: ItemTokenCard) {
        holder.itemView.apply {

            // The brand is detected from the card number; only Visa and Mastercard set a logo, and
            // other types set none here.
            when (CardType.fromCardNumber(card.pan)) {
                CardType.VISA -> this.findViewById<AppCompatImageView>(R.id.itemWalletCardLogo)
                    .setImageResource(R.drawable.image_visa_logo)

                CardType.MASTERCARD -> this.findViewById<AppCompatImageView>(R.id.itemWalletCardLogo)
                    .setImageResource(R.drawable.image_mastercard_logo)

                else -> {}
            }

            this.findViewById<AppCompatTextView>(R.id.itemWalletCardNumber)
                .addTextChangedListener(
                    MaskWatcher("#### #### #### ####")
                )

            // The text is assigned after the watcher is attached, so the watcher sees this change.
            this.findViewById<AppCompatTextView>(R.id.itemWalletCardNumber).text = card.pan

            this.findViewById<AppCompatImageView>(R.id.imSettings).setOnClickListener {
                cardListener.onSettingsCard(card)
            }

            setOnClickListener {
                cardListener.onSelectCard(card)
            }

            // Visibility is set in both branches because a recycled view keeps whatever state the
            // previously bound card left.
            if (card.isFavorite) {
                this.findViewById<ImageView>(R.id.favoriteImageView).visibility = View.VISIBLE
            } else {
                this.findViewById<ImageView>(R.id.favoriteImageView).visibility = View.GONE
            }

            // Returning true consumes the long press, so the click listener is not also triggered.
            setOnLongClickListener {
                cardListener.getCardNumber(card)
                true
            }
        }
    }

    /**
     * Receives user actions from rows; the adapter only passes the bound card along.
     */
    interface CardListener {
        fun addCard()

        fun onSelectCard(card: ItemTokenCard)

        fun getCardNumber(card: ItemTokenCard? = null)

        fun onSettingsCard(card: ItemTokenCard)
    }

    /**
     * getItemViewType and onCreateViewHolder must use these same values for each row kind.
     */
    companion object {
        // тип элементов списка
        const val ITEM_ADD_CARD = 0
        const val ITEM_CARD = 1
    }
}
