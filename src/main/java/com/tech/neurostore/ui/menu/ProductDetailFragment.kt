/*
 * Shows the details of one product passed in the "PRODUCT" argument. onCreate reads the product,
 * and onViewCreated fills the image, name, price, weight and description, then wires the toolbar
 * back button to pop the back stack.
 */
package com.tech.neurostore.ui.menu

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.tech.neurostore.R
import com.tech.neurostore.data.network.respopses.Product

class ProductDetailFragment : Fragment(R.layout.fragment_product_detail) {

    private var product: Product? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The non-null cast throws if the "PRODUCT" argument is missing, so the screen cannot open
        // without a product.
        product = requireArguments().getParcelable<Product>("PRODUCT") as Product
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRes()
        clicks()
    }

    private fun initRes() {
        // Glide's thumbnail(0.5f) first shows a half-size load of the same image, and AUTOMATIC
        // lets Glide pick what to keep in its disk cache.
        product?.let { product ->
            Glide.with(requireContext())
                .load(product.img).thumbnail(0.5f).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(requireView().findViewById<ImageView>(R.id.productImageView))
            requireView().findViewById<TextView>(R.id.productNameTextView).text = product.name

            // Price and weight go through format string resources, so units and layout come from
            // the strings.
            requireView().findViewById<TextView>(R.id.productPriceTextView).text =
                getString(R.string.product_list_item_price, product.price)

            requireView().findViewById<TextView>(R.id.productWeightTextView).text =
                getString(R.string.product_list_item_weight, product.weight)

            requireView().findViewById<TextView>(R.id.productDescriptionTextView).text =
                product.description
        }
    }

    private fun clicks() {
        requireView().findViewById<Toolbar>(R.id.productDetailToolbar).setNavigationOnClickListener {
            findNavController().popBackStack()
        }
    }
}
