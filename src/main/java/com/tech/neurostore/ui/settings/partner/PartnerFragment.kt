/*
 * Lists three partner options as cards and opens the same B2BFragment for each one. Each card
 * passes a different "WAY_FROM" string, which B2BFragment reads to choose its title, message and
 * request type; the toolbar arrow pops back.
 */
package com.tech.neurostore.ui.settings.partner

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.tech.neurostore.R

class PartnerFragment : Fragment(R.layout.fragment_partner) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRes()
        clicks()
    }

    private fun initRes() {
    }

    private fun clicks() {

        requireView().findViewById<Toolbar>(R.id.partnerToolbar).setNavigationOnClickListener {
            findNavController().popBackStack()
        }

        // These argument values must match the strings B2BFragment compares exactly. A mismatch
        // gives that screen the layout's default texts and the fallback request label.
        requireView().findViewById<CardView>(R.id.settingsSupplier).setOnClickListener {
            findNavController().navigate(
                R.id.action_partnerFragment_to_b2BFragment,
                bundleOf("WAY_FROM" to "WAY_FROM_SUPPLIER")
            )
        }

        requireView().findViewById<CardView>(R.id.settingsBuyFridge).setOnClickListener {
            findNavController().navigate(
                R.id.action_partnerFragment_to_b2BFragment,
                bundleOf("WAY_FROM" to "WAY_FROM_BUY_FRIDGE")
            )
        }

        requireView().findViewById<CardView>(R.id.settingsLandlords).setOnClickListener {
            findNavController().navigate(
                R.id.action_partnerFragment_to_b2BFragment,
                bundleOf("WAY_FROM" to "WAY_FROM_LANDLORDS")
            )
        }
    }

}
