/*
 * Shows the wish list as a RecyclerView of products followed by one footer row. productList mixes
 * Product and ItemFooter entries; getItemViewType maps each entry's class to a view type,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder hands the entry to the
 * matching bind method. Checkbox state comes from a separate list of selected product ids, read on
 * every bind. Checkbox toggles are only reported through onSelectedClick, so the selected set
 * changes only when setSelectedProductListData is called.
 */
package com.tech.neurostore.ui.menu.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.tech.neurostore.R
import com.tech.neurostore.data.network.respopses.Product
import com.tech.neurostore.ui.wallet.adapter.UniversalViewHolder

class WishProductListAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val ITEM_WISH_PRODUCT = 1
        const val ITEM_FOOTER = 2
    }

    private val TAG = WishProductListAdapter::class.simpleName
    /**
     * Product entries come first and exactly one footer comes last, because both init and setData
     * append the footer after the products. An empty wish list therefore still has one row, the
     * footer.
     */
    private var productList: MutableList<Any> = mutableListOf()
    /**
     * Holds the ids of products whose checkbox should be checked. Each bind checks item.id against
     * this list with a linear contains.
     */
    private var selectedProductList: MutableList<Int> = mutableListOf()

    var onItemClick: ((product: Product) -> Unit)? = null
    var onItemFooterClick: (() -> Unit)? = null
    var onSelectedClick: ((productId: Int, isSelected: Boolean) -> Unit)? = null

    /**
     * Adds the footer at construction, so the list shows it even before setData is first called.
     */
    init {
        productList.add(
            ItemFooter(
                title = context.resources.getString(R.string.wish_product_list_footer_text)
            )
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            ITEM_WISH_PRODUCT -> {
                val view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.product_list_item_horizontal, parent, false)
                UniversalViewHolder(view)
            }
            ITEM_FOOTER -> {
                val view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.product_list_item_footer, parent, false)
                UniversalViewHolder(view)
            }
            else -> {
                // Catches view type -1, which getItemViewType returns for an entry that is neither
                // a Product nor an ItemFooter. It gives an empty View, and onBindViewHolder binds
                // nothing to it.
                UniversalViewHolder(View(parent.context))
            }
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (productList[position]) {
            is Product -> {
                bindWishProductItem(holder, productList[position] as Product)
            }
            is ItemFooter -> {
                bindFooterItem(holder, productList[position] as ItemFooter)
            }
        }
    }

    override fun getItemCount(): Int = productList.size

    override fun getItemViewType(position: Int): Int {
        return when (productList[position]) {
            is Product -> ITEM_WISH_PRODUCT
            is ItemFooter -> ITEM_FOOTER
            else -> -1
        }
    }

    private fun bindWishProductItem(holder: RecyclerView.ViewHolder, item: Product) {
        holder.itemView.apply {
            // thumbnail(0.5f) makes Glide first show the same image loaded at half size, while the
            // full image loads into productImageView.
            Glide.with(context)
                .load(item.img)
                .thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(findViewById<ImageView>(R.id.productImageView))
            findViewById<TextView>(R.id.nameTextView).text = item.name
            findViewById<TextView>(R.id.priceTextView).text =
                context.resources.getString(R.string.product_list_item_price, item.price)

            // The counter shows only for a nonzero voice.count. Setting it INVISIBLE rather than
            // GONE keeps its space in the row layout.
            if (item.voice.count != 0) {
                findViewById<LinearLayout>(R.id.counterLinearLayout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.orderCountTextView).text = item.voice.count.toString()
            } else {
                findViewById<LinearLayout>(R.id.counterLinearLayout).visibility = View.INVISIBLE
            }

            // Detach the listener before restoring state so recycling does not fire callbacks
            findViewById<CheckBox>(R.id.checkBox).setOnCheckedChangeListener(null)
            // Because rows are recycled, the checkbox is reset on every bind from
            // selectedProductList rather than kept in the view.
            findViewById<CheckBox>(R.id.checkBox).isChecked =
                selectedProductList.contains(item.id)

            setOnClickListener {
                onItemClick?.invoke(item)
            }

            // This listener is attached only after isChecked is set, so it reports user toggles
            // and not the restored state. The toggle does not update selectedProductList.
            findViewById<CheckBox>(R.id.checkBox).setOnCheckedChangeListener { buttonView, isChecked ->
                onSelectedClick?.invoke(item.id, isChecked)
            }
        }
    }

    private fun bindFooterItem(holder: RecyclerView.ViewHolder, item: ItemFooter) {
        holder.itemView.apply {
            findViewById<TextView>(R.id.footerTitleTextView).text = item.title

            findViewById<ConstraintLayout>(R.id.footerButtonConstraintLayout).setOnClickListener {
                onItemFooterClick?.invoke()
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    internal fun setData(newList: List<Product>) {
        // Replaces every entry and appends a new footer after the products. For example, three
        // products give four rows.
        productList.clear()
        productList.addAll(newList)
        productList.add(
            ItemFooter(
                title = context.resources.getString(R.string.wish_product_list_footer_text)
            )
        )
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    internal fun setSelectedProductListData(selectedList: List<Int>) {
        selectedProductList.clear()
        selectedProductList.addAll(selectedList)

        notifyDataSetChanged()
    }
}
