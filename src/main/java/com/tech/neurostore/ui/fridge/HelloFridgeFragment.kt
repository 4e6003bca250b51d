/*
 * Runs the fridge session screen, which uses a fridge token from the fragment arguments to check a
 * fridge and then take payment for it. When the view is created, a 10-minute countdown starts, the
 * click handlers are wired up, and the token is validated through the activity-shared
 * FridgeViewModel. A successful check stores the amount to lock. The Next button then shows a
 * confirmation dialog, and confirming stops the timer and pays with the favourite wallet card.
 * Payment results send the user to the take-product, unavailable or pay-error screens. Retry
 * results call the same method again, and Kick results log the user out. When the timer runs out,
 * isActiveSession is cleared and the screen is popped, and onResume repeats this if the timer
 * expired while the fragment was not resumed.
 */
package com.tech.neurostore.ui.fridge

import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.tech.neurostore.MainActivity
import com.tech.neurostore.R
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.ui.fridge.viewmodel.FridgeViewModel
import com.tech.neurostore.ui.wallet.viewmodel.WalletViewModel
import com.tech.neurostore.utils.Utils
import com.tech.neurostore.utils.getErrorReadable
import com.tech.neurostore.utils.gone
import com.tech.neurostore.utils.showDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel

class HelloFridgeFragment : Fragment(R.layout.fragment_hello_fridge) {

    private val TAG = HelloFridgeFragment::class.java.simpleName

    /**
     * activityViewModels shares this FridgeViewModel with other fragments of the same activity,
     * while walletViewModel is scoped to this fragment.
     */
    internal val fridgeViewModel : FridgeViewModel by activityViewModels()
    private val walletViewModel: WalletViewModel by viewModel()

    /**
     * Read once in onCreate. If it is null, validation is skipped, and paymentFridge would throw
     * at its non-null assertion.
     */
    private var fridgeToken : String? = null
    /**
     * Amount in minor units, set only when validation succeeds. It stays null until then.
     */
    private var summLocked : Int? = null
    private var sessionTimer: CountDownTimer? = null
    /**
     * Becomes false only in the timer's onFinish, so onResume can close a session that expired
     * while the fragment was paused.
     */
    private var isActiveSession: Boolean = true
    /**
     * Kept so sessionEnded can dismiss a lock-sum dialog that is still open.
     */
    private var dialog : AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without an arguments bundle.
        fridgeToken = requireArguments().getString("FRIDGE_TOKEN")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The timer starts before validation, so the 10-minute window also covers loading time.
        initSessionTimer()
        clicks()
        validateFridge()
    }

    private fun clicks() {
        requireView().findViewById<Toolbar>(R.id.helloFridgeToolbar).setNavigationOnClickListener {
            stopTimer()
            // Pops back to mainFragment without removing it, so mainFragment ends up on top.
            findNavController().popBackStack(R.id.mainFragment, false)
        }
        requireView().findViewById<MaterialButton>(R.id.helloFridgeNextButton).setOnClickListener {
            showLockSumDialog()
        }
    }

    // Session lasts 10 minutes; when it runs out the screen is closed
    private fun initSessionTimer(){
        // 600000 ms is 10 minutes, and with a 1000 ms interval about 600 ticks are logged before
        // onFinish.
        sessionTimer = object : CountDownTimer(600000, 1000){
            override fun onTick(millisUntilFinished: Long) {
                Log.d(TAG, "TIMER onTick $millisUntilFinished")
            }

            override fun onFinish() {
                // The flag is set before sessionEnded, so onResume can repeat the close if this
                // navigation happens while the fragment is not resumed.
                isActiveSession = false
                sessionEnded()
                Log.d(TAG, "TIMER onFinish")
            }
        }.start()
    }

    private fun validateFridge(){
        // Without a token no request is made, and summLocked stays null.
        fridgeToken?.let { token ->
            fridgeViewModel.validateFridge(token).observe(viewLifecycleOwner) { result ->
                when (result) {
                    is Result.Loading -> {
                        Log.d(TAG, "validateFridge Loading")
                        showLoading(true)
                    }
                    is Result.Success -> {
                        Log.d(TAG, "validateFridge Success")
                        showLoading(false)
                        val validationFridge = result.data
                        if (validationFridge.validate)  {
                            summLocked = validationFridge.amount
                            Log.d(TAG, "SUMM $summLocked")
                        } else {
                            Log.d(TAG, "ERROR ${validationFridge.error.message}")
                            // A failed validation leaves this screen, and the amount is never set.
                            findNavController().navigate(R.id.action_helloFridgeFragment_to_unavailableFridgeFragment)
                        }
                    }
                    is Result.Retry -> {
                        Log.d(TAG, "validateFridge Retry ")
                        // Calling itself makes a new request and attaches another observer to
                        // viewLifecycleOwner.
                        validateFridge()
                    }
                    is Result.Kick -> {
                        Log.d(TAG, "validateFridge Kick")
                        logout()
                    }
                    is Result.Exception -> {
                        Log.d(TAG, "validateFridge Exception ${result.exception.message}")
                        showLoading(false)

                        findNavController().navigate(R.id.action_helloFridgeFragment_to_unavailableFridgeFragment)

                        // The button is disabled after an exception, even though navigation to the
                        // unavailable screen has already been requested.
                        setEnableButton(false)
                    }
                }
            }
        }
    }

    private fun showLockSumDialog() {
        // Clears the previous reference so a new dialog replaces it.
        dialog = null
        // Amount comes in minor units
        val lockedSum = summLocked?.div(100)
        context?.let { context ->
            dialog = context.showDialog(
                dialogTitle = getString(R.string.dialog_title_alert),
                message = getString(R.string.dialog_lock_sum_message, lockedSum),
                actions = listOf(
                    Utils.DialogAction(Utils.DialogActionType.POSITIVE, getString(R.string.button_ok), {
                        // The timer stops before payment so that its expiry cannot pop the screen
                        // during the payment flow.
                        stopTimer()
                        paymentFridge()
                    }),
                    Utils.DialogAction(Utils.DialogActionType.NEUTRAL, getString(R.string.dialog_cancel), {
                        stopTimer()
                        // Cancel also stops the timer and then pops only this screen.
                        findNavController().popBackStack()
                    })
                )
            )
        }
    }

    private fun paymentFridge() {
        // The non-null assertions throw if the token or the favourite card is missing.
        fridgeToken!!.let { token ->
            fridgeViewModel.paymentFridge(token, walletViewModel.getFavoriteCard()!!.id).observe(viewLifecycleOwner) { result ->
                when (result) {
                    is Result.Loading -> {
                        Log.d(TAG, "paymentFridge Loading")
                        showLoading(true)
                        // connectToFridge runs on the IO dispatcher in a new CoroutineScope that
                        // is not tied to the fragment lifecycle, and it starts as soon as payment
                        // reports Loading.
                        CoroutineScope(Dispatchers.IO).launch {
                            fridgeViewModel.connectToFridge()
                        }
                    }
                    is Result.Success -> {
                        Log.d(TAG, "paymentFridge Success")
                        showLoading(false)
                        val paymentFridge = result.data
                        // Code 0 goes to takeProduct and 813 goes to the unavailable screen. Any
                        // other code, for example 500, goes to payError.
                        when (paymentFridge.error.code) {
                            0 -> {
                                findNavController().navigate(R.id.action_helloFridgeFragment_to_takeProductFragment)
                            }
                            813 -> {
                                Log.d(TAG, "Fridge not available")
                                findNavController().navigate(R.id.action_helloFridgeFragment_to_unavailableFridgeFragment)
                            } else -> {
                                Log.d(TAG, "ERROR ${paymentFridge.error.message}")
                                findNavController().navigate(R.id.action_helloFridgeFragment_to_payErrorFragment)
                            }
                        }

                    }
                    is Result.Retry -> {
                        Log.d(TAG, "paymentFridge Retry ")
                        // Retrying repeats the whole payment request and adds another observer.
                        paymentFridge()
                    }
                    is Result.Kick -> {
                        Log.d(TAG, "paymentFridge Kick")
                        logout()
                    }
                    is Result.Exception -> {
                        Log.d(TAG, "paymentFridge Exception ${result.exception.message}")
                        showLoading(false)

                        // The Next button is disabled, and the readable exception text is shown in
                        // an error dialog if a context is still attached.
                        setEnableButton(false)
                        context?.let { context ->
                            context.showDialog(
                                dialogTitle = getString(R.string.dialog_title_error),
                                message = result.exception.getErrorReadable(requireContext())
                            )
                        }
                    }
                }
            }
        }
    }

    private fun showLoading(isLoading: Boolean){
        requireView().findViewById<View>(R.id.loadingContainer).gone(!isLoading)
    }

    private fun setEnableButton(isEnable: Boolean){
        // Each branch changes the button only if its state differs, then tints the background:
        // colorButton when enabled and colorMaskColor when disabled.
        if (isEnable){
            if (!requireView().findViewById<MaterialButton>(R.id.helloFridgeNextButton).isEnabled){
                requireView().findViewById<MaterialButton>(R.id.helloFridgeNextButton).isEnabled = true
                requireView().findViewById<MaterialButton>(R.id.helloFridgeNextButton).background.setTint(ContextCompat.getColor(requireContext(), R.color.colorButton))
            }
        } else {
            if (requireView().findViewById<MaterialButton>(R.id.helloFridgeNextButton).isEnabled) {
                requireView().findViewById<MaterialButton>(R.id.helloFridgeNextButton).isEnabled = false
                requireView().findViewById<MaterialButton>(R.id.helloFridgeNextButton).background.setTint(ContextCompat.getColor(requireContext(), R.color.colorMaskColor))
            }
        }
    }

    private fun logout(){
        // The MainActivity flag is set before the view model logout and the global logout
        // navigation.
        MainActivity.isFirstLocalStart = true
        fridgeViewModel.logout()
        findNavController().navigate(R.id.action_global_logout)
    }

    private fun sessionEnded(){
        // Dismissing the lock-sum dialog first stops its OK and Cancel actions from running after
        // the screen is gone.
        dialog?.dismiss()
        findNavController().popBackStack()
    }

    private fun stopTimer(){
        sessionTimer?.cancel()
    }

    override fun onResume() {
        super.onResume()
        // Handles a timer that finished while the fragment was in the background.
        if (!isActiveSession) sessionEnded()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling here stops onFinish from trying to navigate after the view has been
        // destroyed.
        stopTimer()
    }
}
