/*
 * Sends a free-text product wish for the fridge token held in WishMenuFragment.fridgeToken and
 * reacts to each state of the request. The send button checks that the text is not empty, then
 * calls sendMessageProposition. That method observes the observable returned by the
 * activity-scoped MenuViewModel for as long as the view lives. A success with error code 0
 * navigates to the result screen and passes the sent-confirmation text as "message_text". Other
 * outcomes show a toast, retry the call, or log the user out.
 */
package com.tech.neurostore.ui.menu

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.tech.neurostore.MainActivity
import com.tech.neurostore.R
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.ui.menu.viewmodel.MenuViewModel
import com.tech.neurostore.utils.getErrorName
import com.tech.neurostore.utils.getErrorReadable
import com.tech.neurostore.utils.gone
import com.tech.neurostore.utils.showToast

class WishProductMessageFragment : Fragment(R.layout.fragment_wish_product_message) {
    private val TAG = WishProductMessageFragment::class.simpleName
    /**
     * Scoped to the hosting activity, so other fragments of the same activity get this same
     * MenuViewModel instance.
     */
    private val menuViewModel : MenuViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRes()
        clicks()
    }

    private fun clicks(){
        requireView().findViewById<Toolbar>(R.id.wishProductMessageToolbar).setNavigationOnClickListener {
            findNavController().popBackStack()
        }

        requireView().findViewById<Button>(R.id.sendButton).setOnClickListener {
            // The length is checked without trimming, so a message of only spaces still counts as
            // non-empty and is sent.
            if(requireView().findViewById<EditText>(R.id.messageEditText).text.toString().length > 0){
                // When the shared token is null, the click does nothing and no toast is shown.
                WishMenuFragment.fridgeToken?.let {
                    sendMessageProposition(
                        it,
                        requireView().findViewById<EditText>(R.id.messageEditText).text.toString())
                }
            }else{
                requireContext().showToast(resources.getString(R.string.wish_product_message_message_empty))
            }
        }
    }

    private fun sendMessageProposition(fridgeToken: String, message: String){
        // Each call adds a new observer tied to viewLifecycleOwner, so events stop arriving once
        // the view is destroyed.
        menuViewModel.sendMessageProposition(fridgeToken, message).observe(viewLifecycleOwner) {
            when(it){
                is Result.Loading -> {
                    Log.d(TAG, "sendMessageProposition Loading")
                    showLoading(true)
                }
                is Result.Success -> {
                    Log.d(TAG, "sendMessageProposition Success")
                    // onStale runs before the error code is checked, so it is called for every
                    // Success, including server-side errors.
                    menuViewModel.onStale()
                    showLoading(false)
                    val data = it.data
                    // Only code 0 counts as sent; any other code is turned into a message by
                    // getErrorName and the user stays on this screen.
                    if(data.error.code == 0){
                        findNavController().navigate(R.id.action_wishProductMessageFragment_to_wishProductResultFragment, bundleOf(
                            "message_text" to resources.getString(R.string.wish_product_result_message_sended)
                        ))
                    }else{
                        Log.d(TAG, "ERROR ${data.error.message}")
                        requireContext().showToast(data.error.code.getErrorName(requireContext()))
                    }
                }
                is Result.Retry -> {
                    Log.d(TAG, "sendMessageProposition Retry ")
                    // The same token and message are sent again through a fresh observable, and
                    // the loading view stays as it is.
                    sendMessageProposition(fridgeToken, message)
                }
                is Result.Kick -> {
                    Log.d(TAG, "sendMessageProposition Kick")
                    // The loading view is not hidden here because logout navigates away from this
                    // screen.
                    logout()
                }
                is Result.Exception -> {
                    Log.d(TAG, "sendMessageProposition Exception ${it.exception.message}")
                    showLoading(false)
                    requireContext().showToast(it.exception.getErrorReadable(requireContext()))
                }
            }
        }
    }

    private fun logout(){
        MainActivity.isFirstLocalStart = true
        menuViewModel.logout()
        findNavController().navigate(R.id.action_global_logout)
    }

    private fun showLoading(isVisible: Boolean){
        // The flag is inverted for gone, so showLoading(true) calls gone(false) on the loading
        // container.
        requireView().findViewById<View>(R.id.loadingContainer).gone(!isVisible)
    }

    private fun initRes(){
    }
}
