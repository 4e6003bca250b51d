/*
 * Shows a notice for a fridge with nothing in it. The title comes from an optional "FRIDGE_NAME"
 * argument, and both the toolbar's navigation button and the OK button pop the back stack.
 */
package com.tech.neurostore.ui.menu

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.tech.neurostore.R

class EmptyFridgeFragment : Fragment(R.layout.fragment_empty_fridge) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRes()
        clicks()
    }

    private fun initRes() {
        // requireArguments throws if the fragment was opened without a bundle, while a missing
        // "FRIDGE_NAME" key just leaves the title as the layout sets it.
        val bundle = requireArguments()
        bundle.getString("FRIDGE_NAME")?.let { fridgeName ->
            requireView().findViewById<AppCompatTextView>(R.id.fridgeEmptyToolbarTitle)
                .text = fridgeName
        }
    }

    private fun clicks() {
        requireView().findViewById<Toolbar>(R.id.fridgeEmptyToolbar).setNavigationOnClickListener {
            findNavController().popBackStack()
        }
        requireView().findViewById<Button>(R.id.okButton).setOnClickListener {
            findNavController().popBackStack()
        }
    }
}
