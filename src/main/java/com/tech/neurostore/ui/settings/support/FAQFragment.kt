/*
 * Lists FAQ entries and opens the answer screen for whichever card is tapped. Each card listener
 * builds a bundle under the keys main_text, title_text and message_text. It then navigates through
 * the same action, so AnswerFAQFragment shows the chosen entry. A tap on the toolbar pops back to
 * the previous screen.
 */
package com.tech.neurostore.ui.settings.support

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.tech.neurostore.R

class FAQFragment : Fragment(R.layout.fragment_f_a_q) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        clicks()
    }

    /**
     * Listeners are attached from onViewCreated because requireView throws before the view exists.
     * They are set again whenever the view is recreated.
     */
    private fun clicks() {
        requireView().findViewById<Toolbar>(R.id.faqToolbar).setOnClickListener {
            findNavController().popBackStack()
        }
        // The string resources are read inside the lambda, so they are resolved at tap time
        // against the current configuration, not when the listener is set.
        requireView().findViewById<ConstraintLayout>(R.id.cardFaqConstraintLayout).setOnClickListener {
            findNavController().navigate(
                R.id.action_FAQFragment_to_answerFAQFragment,
                bundleOf(
                    "main_text" to resources.getString(R.string.faq_item_card_main),
                    "title_text" to resources.getString(R.string.faq_item_card_title),
                    "message_text" to resources.getString(R.string.faq_item_card_text)
                )
            )
        }
        requireView().findViewById<ConstraintLayout>(R.id.moneyFaqConstraintLayout).setOnClickListener {
            findNavController().navigate(
                R.id.action_FAQFragment_to_answerFAQFragment,
                bundleOf(
                    "main_text" to resources.getString(R.string.faq_item_money_main),
                    "title_text" to resources.getString(R.string.faq_item_money_title),
                    "message_text" to ""
                )
            )
        }
        requireView().findViewById<ConstraintLayout>(R.id.appFaqConstraintLayout).setOnClickListener {
            findNavController().navigate(
                R.id.action_FAQFragment_to_answerFAQFragment,
                bundleOf(
                    "main_text" to resources.getString(R.string.faq_item_app_main),
                    "title_text" to resources.getString(R.string.faq_item_app_title),
                    "message_text" to resources.getString(R.string.faq_item_app_text)
                )
            )
        }
    }

}
