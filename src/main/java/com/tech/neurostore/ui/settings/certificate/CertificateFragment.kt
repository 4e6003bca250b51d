/*
 * Lists certificates fetched through the settings view model and opens one in the viewer screen
 * when it is tapped. Once the view exists, the fragment binds the adapter and wires the back arrow
 * and item clicks. It requests the list only if the adapter is still empty. The request's LiveData
 * is observed against the view lifecycle. Loading results toggle the overlay, and a success with
 * error code 0 fills the list or shows the empty text. Other codes and exceptions become toasts,
 * Retry repeats the request, and Kick logs out and navigates away.
 */
package com.tech.neurostore.ui.settings.certificate

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.tech.neurostore.MainActivity
import com.tech.neurostore.R
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.ui.settings.certificate.adapter.CertificateListAdapter
import com.tech.neurostore.ui.settings.viewmodel.SettingsViewModel
import com.tech.neurostore.utils.getErrorName
import com.tech.neurostore.utils.getErrorReadable
import com.tech.neurostore.utils.gone
import com.tech.neurostore.utils.showToast
import kotlinx.android.synthetic.main.fragment_certificate.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class CertificateFragment : Fragment(R.layout.fragment_certificate) {
    private val TAG: String = CertificateFragment::class.java.simpleName
    private val settingsViewModel: SettingsViewModel by viewModel()
    /**
     * Created lazily and held by the fragment rather than its view, so loaded rows survive a view
     * rebuild such as returning from the viewer.
     */
    private val adapter by lazy { CertificateListAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRes()
        clicks()
        // Skips the network call when the adapter already holds data; an empty result never calls
        // setData, so in that case the list is fetched again the next time the view is built.
        if (adapter.itemCount == 0) getCertificates()
    }

    private fun initRes() {
        certificateListRecyclerView.adapter = adapter
    }

    private fun clicks() {
        certificateToolbar.setNavigationOnClickListener {
            findNavController().popBackStack()
        }
        // The tapped item travels under the PRODUCT_CERTIFICATE key, which
        // CertificateViewerFragment reads back in its onCreate.
        adapter.onItemClick = {
            findNavController().navigate(
                R.id.action_certificateFragment_to_certificateViewerFragment,
                bundleOf("PRODUCT_CERTIFICATE" to it)
            )
        }
    }

    private fun getCertificates() {
        settingsViewModel.getCertificates().observe(viewLifecycleOwner, { status ->
            when (status) {
                is Result.Loading -> {
                    Log.d(TAG, "getCertificates Loading")
                    showLoading(true)
                }
                is Result.Success -> {
                    Log.d(TAG, "getCertificates Success")
                    showLoading(false)
                    val response = status.data
                    when (response.error.code) {
                        0 -> {
                            /** Success */
                            // The second argument to gone hides the view when true, so the
                            // empty-list text shows only when no certificates came back.
                            if (response.certificateList.isNotEmpty()) {
                                emptyListTextView.gone(true)
                                adapter.setData(response.certificateList)
                            } else {
                                emptyListTextView.gone(false)
                            }
                        }
                        else -> {
                            Log.d(TAG, "ERROR ${response.error.message}")
                            requireContext().showToast(
                                response.error.code.getErrorName(requireContext())
                            )
                        }
                    }
                }
                is Result.Retry -> {
                    Log.d(TAG, "getCertificates Retry ")
                    // Issues the request again by calling this method, which observes a fresh
                    // getCertificates call on the view model with the same handlers.
                    getCertificates()
                }
                is Result.Kick -> {
                    Log.d(TAG, "getCertificates Kick")
                    logout()
                }
                is Result.Exception -> {
                    Log.d(TAG, "getCertificates Exception ${status.exception.message}")
                    showLoading(false)
                    requireContext().showToast(
                        status.exception.getErrorReadable(requireContext())
                    )
                }
            }
        })
    }

    private fun logout() {
        // Runs on a Kick result: it raises MainActivity.isFirstLocalStart, calls the view model's
        // logout, then leaves this screen through the global logout action.
        MainActivity.isFirstLocalStart = true
        settingsViewModel.logout()
        findNavController().navigate(R.id.action_global_logout)
    }

    private fun showLoading(isLoading: Boolean) {
        // gone hides the view on true, so the loading overlay is visible only while isLoading is
        // true.
        loadingContainer.gone(!isLoading)
    }
}
