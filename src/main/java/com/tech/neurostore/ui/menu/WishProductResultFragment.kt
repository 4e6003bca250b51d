/*
 * Shows a confirmation text received as the "message_text" argument, and the OK button returns to
 * the menu screen.
 */
package com.tech.neurostore.ui.menu

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.tech.neurostore.R

class WishProductResultFragment : Fragment(R.layout.fragment_wish_product_result) {
    private var message: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment has no arguments bundle; a missing key leaves
        // message null, and the layout's own text stays.
        message = requireArguments().getString("message_text")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRes()
        clicks()
    }

    private fun initRes(){
        message?.let {
            requireView().findViewById<TextView>(R.id.messageTextView).text = it
        }
    }

    private fun clicks(){
        requireView().findViewById<Button>(R.id.okButton).setOnClickListener {
            // With inclusive false, every destination above menuFragment is popped and
            // menuFragment itself stays on top.
            findNavController().popBackStack(R.id.menuFragment, false)
        }
    }
}
