/*
 * Displays a RecyclerView list of products followed by one footer row that acts as a wish button.
 * Product and ItemFooter entries share one untyped list, and each position's runtime class selects
 * both its view type and its bind method. The footer is added at construction and again after
 * every setData, so an empty product list still shows exactly one row. Clicks are passed outward
 * through two nullable callbacks that the owner assigns.
 */
package com.tech.neurostore.ui.menu.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.tech.neurostore.R
import com.tech.neurostore.data.network.respopses.Product
import com.tech.neurostore.ui.wallet.adapter.UniversalViewHolder

class ProductListAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val TAG = ProductListAdapter::class.simpleName
    /**
     * Holds only Product and ItemFooter entries; their order on screen is the order in this list.
     */
    private var productList: MutableList<Any> = ArrayList()
    /**
     * Left null, product taps are ignored; the same applies to onItemFooterClick for the footer.
     */
    var onItemClick: ((Product) -> Unit)? = null
    var onItemFooterClick: (() -> Unit)? = null

    companion object {
        const val ITEM_PRODUCT = 1
        const val ITEM_FOOTER = 2
    }

    init {
        // Before any setData call, getItemCount returns 1, the footer alone.
        productList.add(ItemFooter(context.resources.getString(R.string.product_wish_button_text)))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UniversalViewHolder {
        return when (viewType) {
            ITEM_PRODUCT -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.product_list_item, parent, false)
                UniversalViewHolder(view)
            }
            ITEM_FOOTER -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.product_wish_item, parent, false)
                UniversalViewHolder(view)
            }
            else -> {
                // Reached only for type -1; the blank view is never bound because onBindViewHolder
                // has no branch for other entry types.
                UniversalViewHolder(View(parent.context))
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (productList[position]) {
            is Product -> {
                bindProductItem(holder, productList[position] as Product)
            }
            is ItemFooter -> {
                bindFooterItem(holder, productList[position] as ItemFooter)
            }
        }
    }

    override fun getItemCount(): Int {
        return productList.size
    }

    override fun getItemViewType(position: Int): Int {
        return when (productList[position]) {
            is Product -> ITEM_PRODUCT
            is ItemFooter -> ITEM_FOOTER
            else -> -1
        }
    }

    private fun bindProductItem(holder: RecyclerView.ViewHolder, product: Product){
        holder.itemView.apply {
            // The thumbnail(0.5f) request loads a half-size preview first, and AUTOMATIC lets
            // Glide choose how the image is cached on disk.
            Glide
                .with(context)
                .load(product.img)
                .thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(findViewById<ImageView>(R.id.productPictureImageView))
            findViewById<TextView>(R.id.productNameTextView).text = product.name
            // Weight and price are passed as format arguments to their string resources, so the
            // resource decides units and layout.
            findViewById<TextView>(R.id.productWeightTextView).text = context.resources.getString(R.string.product_list_item_weight, product.weight)
            findViewById<TextView>(R.id.productPriceTextView).text = context.resources.getString(R.string.product_list_item_price, product.price)

            // The listener is set again on each bind, so a recycled row always reports the product
            // it currently shows.
            setOnClickListener {
                onItemClick?.invoke(product)
            }
        }
    }

    private fun bindFooterItem(holder: RecyclerView.ViewHolder, item: ItemFooter){
        holder.itemView.apply {
            findViewById<TextView>(R.id.footerTitleTextView).text = item.title
            findViewById<ConstraintLayout>(R.id.footerButtonConstraintLayout).setOnClickListener {
                onItemFooterClick?.invoke()
            }
        }
    }

    /**
     * For three products the list becomes four entries: positions 0 to 2 are products and position
     * 3 is the footer.
     */
    internal fun setData(newList: List<Product>) {
        productList.clear()
        productList.addAll(newList)
        // The wish button footer always stays the last item
        productList.add(ItemFooter(context.resources.getString(R.string.product_wish_button_text)))
        // Rebinds every row, because no per-item change is reported.
        notifyDataSetChanged()
    }
}
