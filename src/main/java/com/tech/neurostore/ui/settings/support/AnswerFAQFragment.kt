/*
 * Shows a single FAQ answer. When the view is created, it copies three strings from the fragment
 * arguments into the name, title and answer views. A tap on the toolbar then pops the back stack.
 * The keys must match the ones FAQFragment puts in its bundle.
 */
package com.tech.neurostore.ui.settings.support

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.tech.neurostore.R

class AnswerFAQFragment : Fragment(R.layout.fragment_answer_f_a_q) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initText()
        clicks()
    }

    private fun initText() {
        // requireArguments throws if no argument bundle was supplied, so this screen must be
        // reached through a navigate call that passes one. A key missing from the bundle gives a
        // null string.
        val bundle = requireArguments()
        requireView().findViewById<TextView>(R.id.nameTextView).text = bundle.getString("main_text")
        requireView().findViewById<TextView>(R.id.titleTextView).text = bundle.getString("title_text")
        requireView().findViewById<TextView>(R.id.answerTextView).text = bundle.getString("message_text")
    }

    private fun clicks() {
        requireView().findViewById<Toolbar>(R.id.faqToolbar).setOnClickListener {
            findNavController().popBackStack()
        }
    }

}
