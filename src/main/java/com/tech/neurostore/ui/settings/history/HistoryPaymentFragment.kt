/*
 * Shows the details of one payment. onCreate parses a HistoryEntry from the JSON string in the
 * "TRANSACTION" argument. onViewCreated then fills the status, amount and time labels from that
 * entry. Unless the status is FAILURE, it also observes the receipt request from the view model
 * and fills the receipt list. Tapping a receipt opens its link with ACTION_VIEW. The normal
 * fragment lifecycle calls onCreate before onViewCreated, which initRes relies on because it reads
 * historyEntry.
 */
package com.tech.neurostore.ui.settings.history

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.google.gson.Gson
import com.tech.neurostore.MainActivity
import com.tech.neurostore.R
import com.tech.neurostore.data.model.HistoryEntry
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.ui.settings.history.adapter.HistoryPaymentAdapter
import com.tech.neurostore.ui.settings.history.viewmodel.HistoryViewModel
import com.tech.neurostore.utils.Utils
import com.tech.neurostore.utils.gone
import com.tech.neurostore.utils.getErrorReadable
import com.tech.neurostore.utils.hideKeyboard
import com.tech.neurostore.utils.showDialog

import kotlinx.android.synthetic.main.fragment_history_payment.*

import org.koin.androidx.viewmodel.ext.android.viewModel

class HistoryPaymentFragment : Fragment(R.layout.fragment_history_payment) {

    private val TAG = HistoryPaymentFragment::class.simpleName
    private val historyViewModel by viewModel<HistoryViewModel>()
    private val adapter by lazy {
        HistoryPaymentAdapter()
    }
    /**
     * This is null when the argument is missing, because Gson returns null for null input. In that
     * case no labels are filled and no receipts are requested.
     */
    private var historyEntry: HistoryEntry? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        historyEntry =
            Gson().fromJson(arguments?.getString("TRANSACTION"), HistoryEntry::class.java)
        Log.d(TAG, "HistoryEntry: ${historyEntry?.id}")
    }

    override fun onResume() {
        super.onResume()
        requireContext().hideKeyboard()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRes()
        clicks()
    }

    private fun initRes() {
        historyEntry?.let {
            // Failed transactions have no receipts to load
            if (Utils.TransactionStatus.fromInt(it.status) != Utils.TransactionStatus.FAILURE) {
                getPaymentDetail(it.id)
            }
            val transactionStatus = Utils.TransactionStatus.fromInt(it.status)
            statusTextView.text =
                Utils.TransactionStatus.getStatusName(transactionStatus, requireContext()).capitalize()
            // The amount is stored as an integer in hundredths. For example, 12345 divided by 100
            // gives 123.45, which the string resource then formats.
            sumTextView.text =
                getString(R.string.history_payment_amount, (it.amount.toFloat() / 100))
            // Every dash in the creation time is replaced with a dot before it is shown.
            timeTextView.text = it.createdAt.replace("-", ".")
        }
        // The adapter is attached even when there is no entry or the payment failed, so the list
        // stays empty in those cases.
        receiptListRecyclerView.adapter = adapter
    }

    private fun clicks() {
        paymentToolbar.setNavigationOnClickListener {
            findNavController().popBackStack()
        }

        // The receipt adapter passes a String link to this callback, and that link is opened
        // outside the app.
        adapter.onItemClick = {
            openUrl(it)
        }

        wrongSumButton.setOnClickListener {
            findNavController().navigate(R.id.action_historyPaymentFragment_to_supportHistoryFragment)
        }
    }

    private fun getPaymentDetail(id: Int) {
        // Each call observes the LiveData returned by the view model. Because the observer is tied
        // to viewLifecycleOwner, it stops when the view is destroyed.
        historyViewModel.getPaymentDetail(id).observe(viewLifecycleOwner) { result ->
            if (result is Result.Loading) {
                Log.d(TAG, "getPaymentDetail Loading")
                showLoading(true)
            } else if (result is Result.Success) {
                Log.d(TAG, "getPaymentDetail Success")
                showLoading(false)
                val response = result.data
                // An error code of 0 counts as success. An empty list is ignored, which leaves the
                // adapter's existing rows in place.
                if (response.error.code == 0) {
                    if (response.transactionsList.isNotEmpty()) {
                        adapter.setData(response.transactionsList)
                    }
                } else {
                    Log.d(TAG, "ERROR ${response.error.message}")
                    context?.showDialog(
                        getString(R.string.dialog_title_error),
                        response.error.message
                    )
                }
            } else if (result is Result.Retry) {
                Log.d(TAG, "getPaymentDetail Retry ")
                // A retry calls this method again, which starts a new request and adds another
                // observer. The loading indicator stays visible meanwhile.
                getPaymentDetail(id)
            } else if (result is Result.Kick) {
                Log.d(TAG, "getPaymentDetail Kick")
                // A kick leaves this screen through the logout flow without hiding the loading
                // indicator.
                logout()
            } else if (result is Result.Exception) {
                Log.d(TAG, "getPaymentDetail Exception ${result.exception.message}")
                showLoading(false)
                context?.showDialog(
                    getString(R.string.dialog_title_error),
                    result.exception.getErrorReadable(requireContext())
                )
            }
        }
    }

    private fun openUrl(link: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    private fun logout() {
        // The flag is set first, then the view model logs out, and only then does the fragment
        // navigate to the global logout destination.
        MainActivity.isFirstLocalStart = true
        historyViewModel.logout()
        findNavController().navigate(R.id.action_global_logout)
    }

    private fun showLoading(isLoading: Boolean) {
        // The flag is inverted before it goes to gone, so isLoading true passes false and
        // isLoading false passes true.
        loadingContainer.gone(!isLoading)
    }
}
