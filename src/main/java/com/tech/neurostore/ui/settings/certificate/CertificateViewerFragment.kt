/*
 * Shows one certificate as a PDF. onCreate takes the CertificateInfo passed under
 * PRODUCT_CERTIFICATE, and onViewCreated puts its slug in the toolbar and asks the settings view
 * model to load its link. The resulting LiveData drives the loading overlay, hands a successful
 * result to the PDF view and turns exceptions into a toast. The back arrow pops the back stack.
 */
package com.tech.neurostore.ui.settings.certificate

import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.tech.neurostore.R
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.data.network.respopses.CertificateInfo
import com.tech.neurostore.ui.settings.viewmodel.SettingsViewModel
import com.tech.neurostore.utils.getErrorReadable
import com.tech.neurostore.utils.gone
import com.tech.neurostore.utils.showToast
import kotlinx.android.synthetic.main.fragment_certificate_viewer.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class CertificateViewerFragment : Fragment(R.layout.fragment_certificate_viewer) {
    private val TAG: String = CertificateViewerFragment::class.java.simpleName
    private val settingsViewModel: SettingsViewModel by viewModel()
    private var certificate: CertificateInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws when no arguments were passed, and the non-null cast throws when
        // the key is missing or holds another Parcelable type, so a bad navigation fails here.
        certificate = requireArguments().getParcelable<Parcelable>("PRODUCT_CERTIFICATE") as CertificateInfo
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRes()
        clicks()
    }

    private fun initRes() {
        if (certificate != null) {
            certificateViewerToolbarTitle.text = certificate!!.slug
            loadCertificate(certificate!!.link)
        }
    }

    private fun clicks() {
        certificateViewerToolbar.setNavigationOnClickListener {
            findNavController().popBackStack()
        }
    }

    private fun loadCertificate(link: String) {
        // Only Loading, Success and Exception are handled; any other result, such as Retry or
        // Kick, falls into the empty else branch and is ignored.
        settingsViewModel.loadCertificate(link).observe(viewLifecycleOwner, { status ->
            when (status) {
                is Result.Loading -> {
                    Log.d(TAG, "loadCertificate Loading")
                    showLoading(true)
                }
                is Result.Success -> {
                    Log.d(TAG, "loadCertificate Success")
                    showLoading(false)
                    // The successful payload is passed to fromStream, and load() starts rendering
                    // it in the PDF view.
                    pdfView
                        .fromStream(status.data)
                        .load()
                }
                is Result.Exception -> {
                    Log.d(TAG, "loadCertificate Exception ${status.exception.message}")
                    showLoading(false)
                    requireContext().showToast(
                        status.exception.getErrorReadable(requireContext())
                    )
                }
                else -> {}
            }
        })
    }

    private fun showLoading(isLoading: Boolean) {
        loadingContainer.gone(!isLoading)
    }
}
