/*
 * Support screen that sends each contact option to a navigation action or an external intent.
 * Toolbar navigation pops the back stack, and the FAQ card opens FAQFragment. The phone row opens
 * the dialer with a number filled in. Each messenger row first tries its chat link pinned to that
 * app's package, then retries the same link without a package so any handler can open it.
 */
package com.tech.neurostore.ui.settings.support

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.tech.neurostore.R

class SupportFragment : Fragment(R.layout.fragment_support) {
    /**
     * Log tag built from the class's simple name. Only the messenger fallbacks use it.
     */
    private val TAG = SupportFragment::class.simpleName
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRes()
        clicks()
    }

    private fun clicks() {
        // setNavigationOnClickListener reacts only to the toolbar's navigation icon, not to taps
        // anywhere else on the bar.
        requireView().findViewById<Toolbar>(R.id.supportToolbar).setNavigationOnClickListener {
            findNavController().popBackStack()
        }
        requireView().findViewById<ConstraintLayout>(R.id.faqConstraintLayout).setOnClickListener {
            findNavController().navigate(R.id.action_supportFragment_to_FAQFragment)
        }
        requireView().findViewById<LinearLayout>(R.id.phoneLinearLayout).setOnClickListener {
            callFromDialer()
        }
        requireView().findViewById<LinearLayout>(R.id.telegramLinearLayout).setOnClickListener {
            openTelegram()
        }
        requireView().findViewById<LinearLayout>(R.id.whatsAppLinearLayout).setOnClickListener {
            openWhatsApp()
        }
        requireView().findViewById<LinearLayout>(R.id.fbMessengerLinearLayout).setOnClickListener {
            openFBMessenger()
        }

    }

    private fun callFromDialer() {
        try {
            // ACTION_DIAL only opens the dialer with the number prefilled and needs no call
            // permission. The user still places the call.
            startActivity(Intent(Intent.ACTION_DIAL, "tel:+15550100000".toUri()))
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(
                requireContext(),
                "No SIM Found",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun openTelegram() {
        try {
            val telegrammIntent = Intent(Intent.ACTION_VIEW, "https://t.me/example_support_bot".toUri())
            // setPackage limits resolution to that single app. If it is not installed,
            // startActivity throws ActivityNotFoundException and control moves to the catch block.
            telegrammIntent.setPackage("org.telegram.messenger")
            startActivity(telegrammIntent)
        } catch (e: Exception) {
            Log.d(TAG, "Telegram app is not installed")
            // The fallback intent carries the same link with no package, so the system may pick
            // any app that handles it.
            startActivity(Intent(Intent.ACTION_VIEW, "https://t.me/example_support_bot".toUri()))
        }
    }

    private fun openWhatsApp() {
        try {
            // Same pinned-then-unpinned pattern as openTelegram, here with the WhatsApp package.
            val whatsAppIntent = Intent(Intent.ACTION_VIEW, "https://wa.me/message/EXAMPLE0000001".toUri())
            whatsAppIntent.setPackage("com.whatsapp")
            startActivity(whatsAppIntent)
        } catch (e: Exception) {
            Log.d(TAG, "WhatsApp app is not installed")
            startActivity(Intent(Intent.ACTION_VIEW, "https://wa.me/message/EXAMPLE0000001".toUri()))
        }
    }

    private fun openFBMessenger() {
        try {
            // Same pattern again, pinned to the Messenger package.
            val messengerIntent = Intent(Intent.ACTION_VIEW, "https://m.me/example.support".toUri())
            messengerIntent.setPackage("com.facebook.orca")
            startActivity(messengerIntent)
        } catch (e: Exception) {
            Log.d(TAG, "Messenger app is not installed")
            startActivity(Intent(Intent.ACTION_VIEW, "https://m.me/example.support".toUri()))
        }
    }

    private fun initRes() {
    }

}
