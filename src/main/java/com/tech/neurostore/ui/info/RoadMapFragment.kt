/*
 * Shows the details of one fridge, identified by a token taken from the fragment arguments. Once
 * the view exists, it asks InfoViewModel for the details and observes the returned LiveData on the
 * view lifecycle. It shows a loading overlay, fills the toolbar, text views and two Glide images
 * on success, and shows toasts for errors. Retry results restart the request, and Kick results log
 * the user out.
 */
package com.tech.neurostore.ui.info

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.tech.neurostore.MainActivity
import com.tech.neurostore.R
import com.tech.neurostore.data.model.Info
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.ui.info.viewmodel.InfoViewModel
import com.tech.neurostore.utils.Utils
import com.tech.neurostore.utils.gone
import com.tech.neurostore.utils.getErrorName
import com.tech.neurostore.utils.getErrorReadable
import com.tech.neurostore.utils.showToast
import com.tech.neurostore.utils.showZoomImageDialog
import kotlinx.android.synthetic.main.fragment_road_map.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class RoadMapFragment : Fragment(R.layout.fragment_road_map) {
    /**
     * Read once in onCreate; if the argument is missing it stays null and no request is ever made.
     */
    private var fridgeToken: String? = null
    private val TAG = RoadMapFragment::class.java.simpleName
    private val infoViewModel: InfoViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment has no arguments, while getString returns null
        // when only the key is missing.
        fridgeToken = requireArguments().getString("FRIDGE_TOKEN")
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after the view exists because the observer is bound to viewLifecycleOwner and the
        // result handler writes into views.
        initRes()
        clicks()
    }

    private fun initRes() {
        fridgeToken?.let {
            getFridgeDetails(it)
        }
    }

    private fun initFridgeInfo(fridgeInfo: Info) {
        roadMapToolbarTitle.text = fridgeInfo.name
        addressTextView.text = fridgeInfo.address
        locationTextView.text = fridgeInfo.location
        Utils.makeGradientText(addressTextView)
        // thumbnail(0.5f) first shows the same image at half size until the full image arrives,
        // and AUTOMATIC lets Glide decide what to keep in its disk cache.
        Glide.with(requireContext())
            .load(fridgeInfo.schemaImg)
            .thumbnail(0.5f)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .into(mapImageView)

        Glide.with(requireContext())
            .load(fridgeInfo.fridgeImg)
            .thumbnail(0.5f)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .into(photoImageView)
    }

    private fun clicks() {
        roadMapToolbar.setNavigationOnClickListener {
            findNavController().popBackStack()
        }
        mapImageView.setOnClickListener {
            // Passes the drawable held at click time, which can still be the thumbnail, or null if
            // nothing has loaded yet.
            showZoomImageDialog(requireContext(), mapImageView.drawable)
        }
        photoImageView.setOnClickListener {
            showZoomImageDialog(requireContext(), photoImageView.drawable)
        }
    }

    private fun getFridgeDetails(fridgeToken: String) {
        // Each call builds a new LiveData and a new observer, so every call, including a retry,
        // starts its own request and delivers results only while the view is alive.
        infoViewModel.getFridgeDetails(fridgeToken).observe(viewLifecycleOwner, { result ->
            when (result) {
                is Result.Loading -> {
                    Log.d(TAG, "getFridgeDetails Loading")
                    showLoading(true)
                }
                is Result.Success -> {
                    Log.d(TAG, "getFridgeDetails Success")
                    showLoading(false)
                    result.data.let {
                        // A successful response can still carry a server error: code 0 means the
                        // info is usable, and any other code is turned into a toast message.
                        when (it.error.code) {
                            0 -> {
                                initFridgeInfo(it.info)
                            }
                            else -> {
                                Log.d(TAG, "ERROR ${it.error.message}")
                                requireContext().showToast(it.error.code.getErrorName(requireContext()))
                            }
                        }
                    }
                }
                is Result.Retry -> {
                    Log.d(TAG, "getFridgeDetails Retry ")
                    // Starts a fresh request without hiding the overlay; the new request emits
                    // Loading again anyway.
                    getFridgeDetails(fridgeToken)
                }
                is Result.Kick -> {
                    Log.d(TAG, "getFridgeDetails Kick")
                    logout()
                }
                is Result.Exception -> {
                    Log.d(TAG, "getFridgeDetails Exception ${result.exception.message}")
                    showLoading(false)
                    requireContext().showToast(result.exception.getErrorReadable(requireContext()))
                }
            }
        })
    }
    private fun logout() {
        // The flag is set first, then the view model logout runs, and only then does the global
        // logout navigation leave this screen.
        MainActivity.isFirstLocalStart = true
        infoViewModel.logout()
        findNavController().navigate(R.id.action_global_logout)
    }
    private fun showLoading(isLoading: Boolean) {
        loadingContainer.gone(!isLoading)
    }
}
