/*
 * Shows the take-product screen while the fridge opens, driven by status strings from the shared
 * FridgeViewModel. The view starts with a loading overlay. An open status hides the overlay, and a
 * close status clears the cached status and navigates to the success screen. Any other value, null
 * included, changes nothing.
 */
package com.tech.neurostore.ui.fridge

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.tech.neurostore.R
import com.tech.neurostore.ui.fridge.viewmodel.FridgeViewModel
import com.tech.neurostore.utils.gone

class TakeProductFragment : Fragment(R.layout.fragment_take_product) {

    /**
     * This view model is scoped to the activity, so this fragment observes the same status
     * LiveData as the other fragments hosted there.
     */
    private val fridgeViewModel : FridgeViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        showLoading(true)

        subscribe()
        clicks()
    }

    private fun clicks() {
        requireView().findViewById<Toolbar>(R.id.takeProductToolbar)
            .setNavigationOnClickListener {
              findNavController().popBackStack(R.id.mainFragment, false)
            }
    }

    private fun subscribe() {
        // The status is compared as exact raw JSON text. Any change in spacing, key order or
        // quoting matches no branch and is ignored.
        fridgeViewModel.fridgeStatus.observe(viewLifecycleOwner) { fridgeStatus : String? ->
            when(fridgeStatus) {
                "{\"action\":\"processing\"}" -> {
                    Log.d("RabbitConsumer", "FRIDGE_ACTION_CLOSE")
                }
                "{\"action\":\"open\"}" -> {
                    Log.d("RabbitConsumer", "observe FRIDGE_ACTION_OPEN")
                    showLoading(false)
                }
                "{\"action\":\"close\"}" -> {
                    Log.d("RabbitConsumer", "observe FRIDGE_ACTION_CLOSE")
                    fridgeViewModel.clearFridgeStatusCache()
                    findNavController().navigate(R.id.action_takeProductFragment_to_successFridgeFragment)
                }
            }
        }
    }

    private fun showLoading(isLoading : Boolean) {
        requireView().findViewById<View>(R.id.loadingContainer)
            .gone(!isLoading)
    }
}
