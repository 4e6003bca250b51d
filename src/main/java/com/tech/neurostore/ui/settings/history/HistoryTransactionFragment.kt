/*
 * Shows a paged list of payment history entries grouped under date headers, and opens the details
 * screen when an entry is tapped. Setup happens in onViewCreated: initRes wires the list, its
 * scroll pagination and swipe-to-refresh, clicks wires navigation, and then the first page is
 * requested. Each request observes a LiveData from the view model and branches on the Result type;
 * a successful page is turned into a flat list of headers and entries and handed to the adapter.
 * The scroll listener and the observer share currentPage, isLastPage and isLoading, and
 * refreshAdapter resets the page and clears the adapter before a reload.
 */
package com.tech.neurostore.ui.settings.history

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.tech.neurostore.MainActivity
import com.tech.neurostore.R
import com.tech.neurostore.data.model.HistoryEntry
import com.tech.neurostore.data.model.HistoryHeader
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.data.network.respopses.HistoryResponse
import com.tech.neurostore.ui.settings.history.adapter.HistoryAdapter
import com.tech.neurostore.ui.settings.history.adapter.StickyHeaderItemDecoration
import com.tech.neurostore.ui.settings.history.viewmodel.HistoryViewModel
import com.tech.neurostore.utils.Utils
import com.tech.neurostore.utils.getErrorReadable
import com.tech.neurostore.utils.gone
import com.tech.neurostore.utils.pagination.PaginationListener
import com.tech.neurostore.utils.showDialog
import kotlinx.android.synthetic.main.fragment_history_transaction.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class HistoryTransactionFragment : Fragment(R.layout.fragment_history_transaction) {

    private val TAG = HistoryTransactionFragment::class.simpleName

    private val historyViewModel: HistoryViewModel by viewModel()
    private val adapter by lazy {
        HistoryAdapter()
    }

    /**
     * Starts at 1. loadNextPage increments it and refreshAdapter resets it to 1; each request asks
     * the view model for this page.
     */
    private var currentPage: Int = 1
    /**
     * The PaginationListener reads these two flags to decide whether scrolling should trigger
     * another page request.
     */
    var isLastPage: Boolean = false
    var isLoading: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initRes has to run before the first request, because it may call refreshAdapter, which
        // resets currentPage to 1 before getPaymentHistory reads it.
        initRes()
        clicks()
        getPaymentHistory()
    }

    private fun initRes() {
        //RecyclerView
        historyRecycler.addOnScrollListener(object :
            PaginationListener(historyRecycler.layoutManager as LinearLayoutManager) {
            override fun loadNextPage() {
                // isLoading is set before the page number moves, so the listener does not fire
                // again for the same scroll while the request is in flight; a successful response
                // clears it.
                isLoading = true
                currentPage++
                getPaymentHistory()
            }

            override fun isLastPage(): Boolean = isLastPage

            override fun isLoading(): Boolean = isLoading
        })

        // The adapter lives as long as the fragment, not the view. When the view is recreated, the
        // old rows are cleared and the list starts again from page 1, so no page is appended twice.
        if (adapter.itemCount > 0) {
            refreshAdapter()
        }
        historyRecycler.adapter = adapter
        historyRecycler.addItemDecoration(
            StickyHeaderItemDecoration(
                historyRecycler,
                adapter
            )
        )

        //SwipeRefresh
        historySwipeRefreshLayout.setColorSchemeColors(
            ResourcesCompat.getColor(
                resources,
                R.color.colorAppAccent,
                resources.newTheme()
            )
        )
        // Clears the rows and reloads from page 1. The refresh spinner is hidden at once, and the
        // transactionHistoryLoader view shows progress instead.
        historySwipeRefreshLayout.setOnRefreshListener {
            refreshAdapter()
            getPaymentHistory()
            historySwipeRefreshLayout.isRefreshing = false
        }
    }

    private fun clicks() {
        transactionHistoryToolbar.setNavigationOnClickListener {
            findNavController().popBackStack()
        }
        // The tapped item is serialized to JSON with Gson and passed to the payment screen under
        // the key "TRANSACTION".
        adapter.onItemClick = { item ->
            Log.d(TAG, "Click item $item ")
            findNavController().navigate(
                R.id.action_historyTransactionFragment_to_historyPaymentFragment,
                bundleOf("TRANSACTION" to Gson().toJson(item))
            )
        }
    }

    fun getPaymentHistory() {
        // Each call adds a new observer tied to viewLifecycleOwner, so the observer is removed
        // when the view is destroyed.
        historyViewModel.getPaymentHistory(currentPage).observe(viewLifecycleOwner, Observer { result ->
                if (result is Result.Loading) {
                    Log.d(TAG, "getPaymentHistory Loading")
                    displayLoading(true)
                } else if (result is Result.Success) {
                    Log.d(TAG, "getPaymentHistory Success")
                    displayLoading(false)

                    val response: HistoryResponse = result.data

                    // An error code of 0 counts as success; any other code shows the server's
                    // message in an error dialog and leaves the list unchanged.
                    if (response.error.code == 0) {
                        isLoading = false
                        // For example, currentPage 3 with lastPage 3 makes this true, which stops
                        // further scroll-triggered loads.
                        isLastPage = response.currentPage == response.lastPage
                        if (response.data.isNotEmpty()) {
                            emptyHistoryTextView.gone(true)
                            adapter.setData(generateHistoryList(response.data))
                        } else {
                            // An empty page only shows the empty-state text; the adapter is not
                            // given any data.
                            emptyHistoryTextView.gone(false)
                        }
                    } else {
                        Log.d(TAG, "ERROR ${response.error.message}")
                        context?.let {
                            it.showDialog(
                                getString(R.string.dialog_title_error),
                                response.error.message
                            )
                        }
                    }
                } else if (result is Result.Retry) {
                    Log.d(TAG, "getPaymentHistory Retry ")
                    // A Retry result repeats the request for the same currentPage.
                    getPaymentHistory()
                } else if (result is Result.Kick) {
                    Log.d(TAG, "getPaymentHistory Kick")
                    logout()
                } else if (result is Result.Exception) {
                    Log.d(TAG, "getPaymentHistory Exception ${result.exception.message}")
                    // The loader is hidden and the exception is shown as a readable error dialog.
                    displayLoading(false)
                    context?.let {
                        it.showDialog(
                            getString(R.string.dialog_title_error),
                            result.exception.getErrorReadable(requireContext())
                        )
                    }
                }
            })
    }

    /**
     * Builds a flat list in which each date header comes before its group of entries. For example,
     * entries dated A, A, B give [Header A, e1, e2, Header B, e3], and Header A is left out if it
     * equals adapter.lastHistoryHeader. A header is added wherever two neighbouring entries have
     * different dates, so out-of-order input repeats headers.
     */
    private fun generateHistoryList(history: List<HistoryEntry>): List<Any> {
        val historyItems = mutableListOf<Any>()

        if (history.isNotEmpty()) {
            for (i in 0..history.size - 1) {
                if (i == 0) {
                    val currentHeaderDate = Utils.getDate(history[i].createdAt)

                    Log.d(TAG, "currentHeaderDate $currentHeaderDate")
                    Log.d(TAG, "currentHeader ${adapter.lastHistoryHeader?.header}")

                    //Need add new header
                    if (adapter.lastHistoryHeader?.header != currentHeaderDate) {
                        Log.d(TAG, "Header NEW")
                        historyItems.add(
                            HistoryHeader(
                                currentHeaderDate
                            )
                        )
                    } else {
                        Log.d(TAG, "Header OLD")
                    }
                }

                historyItems.add(history[i])

                //Header need add
                if (i < history.size - 1) {
                    val currentHeaderDate = Utils.getDate(history[i].createdAt)
                    val nextHeaderDate = Utils.getDate(history[i + 1].createdAt)

                    Log.d(TAG, "currentHeaderDate $currentHeaderDate")
                    Log.d(TAG, "nextHeaderDate $nextHeaderDate")

                    if (currentHeaderDate != nextHeaderDate) {
                        Log.d(TAG, "Header NEW")
                        historyItems.add(
                            HistoryHeader(
                                nextHeaderDate
                            )
                        )
                    }
                }
            }
        }

        return historyItems
    }

    private fun refreshAdapter() {
        // The page is reset together with the rows, so the next request starts from the first
        // page.
        currentPage = 1
        adapter.clearData()
    }

    private fun logout() {
        // Sets MainActivity.isFirstLocalStart, asks the view model to log out, and then navigates
        // with the global logout action.
        MainActivity.isFirstLocalStart = true
        historyViewModel.logout()
        findNavController().navigate(R.id.action_global_logout)
    }

    private fun displayLoading(display: Boolean) {
        if (display) {
            transactionHistoryLoader.visibility = View.VISIBLE
        } else {
            // GONE, rather than INVISIBLE, also frees the loader's layout space.
            transactionHistoryLoader.visibility = View.GONE
        }
    }
}
