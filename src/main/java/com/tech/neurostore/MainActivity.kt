/*
 * Hosts the navigation graph and bottom bar, and drives the path from scanning a QR code to
 * opening a fridge. A scanned fridge code starts a user-state request, and its numeric state picks
 * one of three paths: network validation then a trusted payment, direct navigation with the token,
 * or a debtor dialog that pays the debt with the favorite card. Each request is a LiveData of
 * Result observed with this activity as owner; Retry re-issues the same request and Kick logs out.
 * The process-wide companion flags are read by the destination listener, and the stored language
 * is applied before any layout is inflated.
 */
package com.tech.neurostore

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.findNavController

import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.tech.neurostore.data.model.AppInfo
import com.tech.neurostore.data.model.ItemTokenCard
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.data.preferences.PreferencesStore
import com.tech.neurostore.services.RefreshTokenWorker
import com.tech.neurostore.ui.fridge.viewmodel.FridgeViewModel
import com.tech.neurostore.ui.main.viewmodel.MainViewModel
import com.tech.neurostore.ui.wallet.viewmodel.WalletViewModel
import com.tech.neurostore.utils.Utils
import com.tech.neurostore.utils.changeLocale
import com.tech.neurostore.utils.showDialog
import com.tech.neurostore.utils.getErrorName
import com.tech.neurostore.utils.getErrorReadable
import com.tech.neurostore.utils.gone
import com.tech.neurostore.utils.showToast
import com.tech.neurostore.utils.showInfoDialog
import com.tech.neurostore.utils.showUnitedAddCardDialogAndHelp
import com.tech.neurostore.utils.showUpdateAppDialog
import com.tech.neurostore.utils.dialogs.DebtorDialog
import com.tech.neurostore.utils.views.CustomBottomNavigation

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.androidx.viewmodel.ext.android.viewModel

import retrofit2.Response

/**
 * Acts as its own destination listener, which shows or hides the bottom bar, and as the bottom
 * bar's click listener, which routes the scanner and tab buttons; both are registered in onCreate
 * after the layout is set.
 */
class MainActivity : AppCompatActivity(),
    NavController.OnDestinationChangedListener,
    CustomBottomNavigation.NavigationClickListener {

    private val TAG = MainActivity::class.simpleName
    /**
     * Lazy because the nav host exists only after setContentView; its first use in onCreate comes
     * after that call.
     */
    private val navigationController by lazy { findNavController(R.id.fragmentContainer) }
    private val mainViewModel by viewModel<MainViewModel>()
    private val walletViewModel by viewModel<WalletViewModel>()
    /**
     * Used only to start the fridge connection while a trusted payment is loading.
     */
    private val fridgeViewModel by viewModel<FridgeViewModel>()
    /**
     * Registered in subscribe() during onCreate, since result launchers must be registered before
     * the activity starts; while null, startScan launches nothing.
     */
    private var barcodeLauncher: ActivityResultLauncher<ScanOptions>? = null

    /**
     * Kept from showDebtorWindow until closeDialogDebtor; while non-null it is shown again on each
     * arrival at the main screen and receives favorite-card changes.
     */
    private var debtorDialog: DebtorDialog? = null
    /**
     * True for 2 seconds after the first back press at the root, so a second press inside that
     * window exits.
     */
    private var backPressedOnce = false
    /**
     * When set, it is told about every back press before the activity decides whether to pop or
     * exit.
     */
    private var backPressedListener: BackPressedListener? = null

    companion object {
        /**
         * Set on reaching the phone screen; on a later main-screen arrival it forces the bottom
         * bar to select MAIN.
         */
        var isUserReLogged: Boolean = false
        /**
         * True at process start and after logout(); while true, arriving at the main screen loads
         * settings and schedules the token refresh. Saved and restored with instance state under
         * the "dialog" key.
         */
        var isFirstLocalStart: Boolean = true
    }

    /**
     * Hook for a screen that must react to back presses before the activity handles them.
     */
    interface BackPressedListener {
        fun onBackButtonPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so that, on API 24 and below, resources loaded during
        // inflation already use the stored language.
        checkLegacyLocale()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        navigationController.addOnDestinationChangedListener(this)
        customBottomNavigation.setNavigationClickListener(this)

        clicks()
        subscribe()
        // The app info request is observed last, so an update prompt can appear over whatever
        // screen the graph starts on.
        subscribeCardStatus()
        getAppInfo()
    }

    /**
     * The bottom bar is visible only on the main and settings destinations and hidden on every
     * other one.
     */
    override fun onDestinationChanged(
        controller: NavController,
        destination: NavDestination,
        arguments: Bundle?
    ) {
        // runOnUiThread runs the block at once when already on the main thread and posts it
        // otherwise, so the view changes always happen on the main thread.
        runOnUiThread {
            when (destination.id) {
                R.id.phoneFragment -> isUserReLogged = true

                R.id.mainFragment -> {
                    // Re-shows a pending debtor dialog when the user comes back to main, for
                    // example after leaving it through the card view to the wallet.
                    debtorDialog?.show()
                    // Server settings are read and the token refresh scheduled once per session,
                    // before MainFragment clears the flag.
                    if (isFirstLocalStart) {
                        getSettings()
                        RefreshTokenWorker.startPeriodicRefreshTokenTask(this)
                    }
                    // After a re-login the bar may still mark the tab selected before logout, so
                    // MAIN is forced.
                    if (isUserReLogged) customBottomNavigation.updateItemState(CustomBottomNavigation.SelectedItem.MAIN)
                    bottomNavigationContainer.gone(false)
                }

                R.id.settingsFragment -> {
                    Log.d("TEST", "Показать панель")
                    bottomNavigationContainer.gone(false)
                }

                else -> {
                    Log.d("TEST", "Убрать панель")
                    bottomNavigationContainer.gone(true)
                }
            }
        }
    }

    private fun subscribe() {
        // A null contents means the scan was cancelled; only a code parsed as Fridge triggers a
        // request, while Raw and Link codes are only logged.
        barcodeLauncher = registerForActivityResult(ScanContract()) {
            if (it.contents == null) {
                Log.d(TAG, "Cancelled")
            } else {
                Log.d(TAG, "Scanned ${it.contents}")

                // contents is non-null in this branch, so the empty-string fallback is never used
                // here.
                val pair = Utils.parseQrData(it.contents ?: "")
                when (pair.first) {
                    is Utils.QrType.Fridge ->
                        getUserState(pair.second)

                    is Utils.QrType.Raw ->
                        Log.d(TAG,"QrType Raw")

                    is Utils.QrType.Link ->
                        Log.d(TAG,"QrType Link")
                }
            }
        }
    }

    private fun subscribeCardStatus() {
        // An added card refreshes the card list, and a new favorite card is pushed into any open
        // debtor dialog so the debt is paid with it; a removed card is only logged.
        walletViewModel.status.observe(this) { status ->
            when (status) {
                is WalletViewModel.CardStatus.AddedCard -> {
                    Log.d(TAG, "Added Card")
                    updateCardList()
                }

                is WalletViewModel.CardStatus.RemoveCard -> {
                    Log.d(TAG, "Remove Card")
                }

                is WalletViewModel.CardStatus.ChangedFavoriteCard -> {
                    Log.d(TAG, "ChangedFavoriteCard  ${status.card}")
                    debtorDialog?.updateCard(status.card)
                }
            }
        }
    }

    private fun updateCardList() {
        walletViewModel.getTokenCardList().observe(this) {
        }
    }

    private fun startScan() {
        // Only QR codes are accepted, with no beep and a locked orientation, under a localized
        // prompt.
        val scanOptions = ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setBeepEnabled(false)
            setOrientationLocked(true)
            setPrompt(resources.getString(R.string.main_hint_qr))
        }
        barcodeLauncher?.launch(scanOptions)
    }

    /**
     * The scanner button runs the card check, then the camera permission, then the scan. A tab
     * button navigates only when its tab is not already selected, so repeated taps don't stack the
     * same destination.
     */
    override fun onNavigationClick(view: View) {
        when (view.id) {
            R.id.scannerButton -> {
                checkTokenCards()
            }

            R.id.navigationMainButton -> {
                if (customBottomNavigation.selectedItem != CustomBottomNavigation.SelectedItem.MAIN) {
                    navigationController.navigate(R.id.action_global_to_mainFragment)
                }
            }

            R.id.navigationSettingsButton -> {
                if (customBottomNavigation.selectedItem != CustomBottomNavigation.SelectedItem.SETTINGS) {
                    navigationController.navigate(R.id.action_global_settings)
                }
            }
        }
    }

    private fun showAddCardDialog() {
        // Only a tap on the add-card text navigates; other taps in the dialog do nothing here.
        showUnitedAddCardDialogAndHelp(this) {
            if (it.id == R.id.addCardTextView) {
                navigationController.navigate(R.id.action_mainFragment_to_addTokenCardFragment)
            }
        }
    }

    private fun checkPermission() {
        // Scanning starts only once camera access is granted; a denial or a Dexter error is only
        // logged.
        Dexter.withContext(this@MainActivity)
            .withPermission(Manifest.permission.CAMERA)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    Log.d(TAG, "onPermissionGranted")
                    startScan()
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    Log.d(TAG, "onPermissionDenied")
                }

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest,
                    token: PermissionToken?
                ) {
                    Log.d(TAG, "onPermissionRationaleShouldBeShown")
                    // No rationale is shown: the request is continued at once, so the system
                    // prompt appears again.
                    token?.continuePermissionRequest()
                }

            })
            .withErrorListener { Log.d(TAG, "Permission Error ${it.name}") }
            .check()
    }

    /**
     * The token is everything after the first "fridge="; for example "x?fridge=abc" gives "abc",
     * and data without that marker is used whole.
     */
    private fun getUserState(data: String) {
        val token = data.substringAfter("fridge=")

        mainViewModel.userState.observe(this) {
            when (it) {
                is Result.Loading -> {
                    Log.d(TAG, "getUserState Loading")
                    // The overlay shown here stays up through validation and the trusted payment's
                    // Loading, and is hidden when one of those succeeds or fails.
                    showLoading(true)
                }

                is Result.Success -> {
                    Log.d(TAG, "getUserState Success")
                    val resultValue = it.data
                    // State 1 keeps the overlay, because validation continues the flow; states 2
                    // and 3 hide it before navigating or opening the debtor dialog; any other
                    // value is an error whose code is mapped to a localized message.
                    when (resultValue.state) {
                        1 -> { //Необходима проверка в сети холодильника
                            validateFridge(token)
                        }

                        2 -> { //Открыть холодильник
                            showLoading(false)
                            openFridge(token)
                        }

                        3 -> { //Открыть холодильник должнику
                            showLoading(false)
                            openFridgeDebtorUser(resultValue.amount)
                        }

                        else -> { //Ошибка
                            Log.d(TAG, "ERROR ${resultValue.error.message}")
                            showLoading(false)
                            showDialog(
                                getString(R.string.dialog_title_error),
                                resultValue.error.code.getErrorName(this@MainActivity)
                            )
                        }
                    }
                }

                is Result.Retry -> {
                    Log.d(TAG, "getUserState Retry ")
                    // Re-issues the request with the original data, so the token is derived again
                    // from the same scan.
                    getUserState(data)
                }

                is Result.Kick -> {
                    Log.d(TAG, "getUserState Kick")
                    // Kick ends the session and returns the user to the start of the graph.
                    logout()
                }

                is Result.Exception -> {
                    Log.d(TAG, "getUserState Exception ${it.exception.message}")
                    showLoading(false)
                    showDialog(
                        getString(R.string.dialog_title_error),
                        it.exception.getErrorReadable(this)
                    )
                }
            }
        }
    }

    /**
     * Checks the fridge on the network and continues to the trusted payment only when the error
     * code is 0; a non-zero code shows an info dialog and an exception only a toast.
     */
    private fun validateFridge(token: String) {
        mainViewModel.validateFridge(token).observe(this) {
            when (it) {
                is Result.Loading -> {
                    Log.d(TAG, "validateFridge Loading")
                }

                is Result.Success -> {
                    Log.d(TAG, "validateFridge Success")
                    val resultValue = it.data

                    if (resultValue.error.code == 0) {
                        Log.d(TAG, "validateFridge CODE_SUCCESS")
                        payTrustedUser(token)
                    } else {
                        showLoading(false)
                        Log.d(TAG, "ERROR ${resultValue.error.message}")
                        showInfoDialog(
                            context = this@MainActivity,
                            title = getString(R.string.dialog_title_error),
                            message = resultValue.error.code.getErrorName(this@MainActivity)
                        )
                    }
                }

                is Result.Retry -> {
                    Log.d(TAG, "validateFridge Retry ")
                    validateFridge(token)
                }

                is Result.Kick -> {
                    Log.d(TAG, "validateFridge Kick")
                    logout()
                }

                is Result.Exception -> {
                    Log.d(TAG, "validateFridge Exception ${it.exception.message}")
                    showLoading(false)
                    showToast(
                        it.exception.getErrorReadable(this@MainActivity)
                    )
                }
            }
        }
    }

    /**
     * data is the fridge token. Success navigates to the product screen whatever its payload,
     * which is why it is matched with a star type.
     */
    private fun payTrustedUser(data: String) {
        mainViewModel.payTrustedUser(data).observe(this) {
            when (it) {
                is Result.Loading -> {
                    Log.d(TAG, "payTrustedUser Loading")
                    // A fresh scope, not lifecycleScope, so this connection attempt runs alongside
                    // the payment and is not cancelled when the activity is destroyed.
                    CoroutineScope(Dispatchers.IO).launch {
                        fridgeViewModel.connectToFridge()
                    }
                }

                is Result.Success<*> -> {
                    Log.d(TAG, "payTrustedUser Success")
                    showLoading(false)
                    Log.d("RABBIT", "Result.Success")
                    openFridgeTrustedUser()
                }

                is Result.Retry -> {
                    Log.d(TAG, "payTrustedUser Retry ")
                    payTrustedUser(data)
                }

                is Result.Kick -> {
                    Log.d(TAG, "payTrustedUser Kick")
                    logout()
                }

                is Result.Exception -> {
                    Log.d(TAG, "payTrustedUser Exception ${it.exception.message}")
                    showLoading(false)
                    showDialog(
                        getString(R.string.dialog_title_error),
                        it.exception.getErrorReadable(this@MainActivity)
                    )
                }
            }
        }
    }

    /**
     * Pays the debt with the given card id and closes the debtor dialog on success and on
     * exception; a response whose success flag is false shows an error dialog. No overlay is shown
     * while this loads.
     */
    private fun paymentDebtor(tokenCardID: String) {
        mainViewModel.paymentDebtor(
            tokenCardID
        ).observe(this) {
            when (it) {
                is Result.Loading -> {
                    Log.d(TAG, "paymentDebtor Loading")
                }

                is Result.Success -> {
                    Log.d(TAG, "paymentDebtor Success")
                    closeDialogDebtor()
                    val result = it.data
                    if (!result.success) {
                        showDialog(
                            getString(R.string.dialog_title_error),
                            result.error.code.getErrorName(this@MainActivity)
                        )
                    }
                }

                is Result.Retry -> {
                    Log.d(TAG, "paymentDebtor Retry ")
                    paymentDebtor(tokenCardID)
                }

                is Result.Kick -> {
                    Log.d(TAG, "paymentDebtor Kick")
                    logout()
                }

                is Result.Exception -> {
                    Log.d(TAG, "paymentDebtor Exception ${it.exception.message}")
                    closeDialogDebtor()
                    showDialog(
                        getString(R.string.dialog_title_error),
                        it.exception.getErrorReadable(this@MainActivity)
                    )
                }
            }
        }
    }

    override fun onBackPressed() {

        // The listener is notified first, even when the press then pops a fragment or exits.
        backPressedListener?.onBackButtonPressed()

        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
        // No child back stack entries means the user is on a root destination, where the
        // double-press rule applies.
        if (navHostFragment.childFragmentManager.backStackEntryCount < 1) {
            // Example: a press at 0 s shows the toast, a press at 1.5 s exits, but a press at 2.5
            // s only shows the toast again.
            if (navigationController.currentDestination?.id != R.id.authFragment) { // Avoiding double back pressing on login dashboard.
                if (backPressedOnce) {
                    super.onBackPressed()
                    return
                } else {
                    backPressedOnce = true
                    Toast.makeText(
                        this,
                        getString(R.string.app_text_exit),
                        Toast.LENGTH_SHORT
                    ).show()
                    // Runs in lifecycleScope, so the reset is cancelled with the activity.
                    lifecycleScope.launch {
                        delay(2000)
                        backPressedOnce = false
                    }
                }
            } else {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Runs before onCreate, so the language is read from newBase; the base context is wrapped only
     * when a language other than LOCALE_SYS is stored.
     */
    override fun attachBaseContext(newBase: Context) {
        if (getAppLanguage(newBase) != PreferencesStore.LOCALE_SYS) {
            super.attachBaseContext(changeLocale(newBase, getAppLanguage(newBase)))
        } else {
            super.attachBaseContext(newBase)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Log.d(TAG, "onSaveInstanceState")
        // The selected tab is saved so onRestoreInstanceState can reapply its highlight.
        outState.putSerializable("item", customBottomNavigation.selectedItem)
        outState.putBoolean("dialog", isFirstLocalStart)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        Log.d(TAG, "onRestoreInstanceState")
        val itemState =
            savedInstanceState.getSerializable("item") as CustomBottomNavigation.SelectedItem
        customBottomNavigation.updateItemState(itemState)
        isFirstLocalStart = savedInstanceState.getBoolean("dialog")
    }

    private fun checkLegacyLocale() {
        // Applies only up to API 24 (Build.VERSION_CODES.N).
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) changeLocale(
            this@MainActivity,
            getAppLanguage(this)
        )
    }

    /**
     * Scanning needs a favorite card, since payments are made with it; without one the add-card
     * dialog is offered.
     */
    private fun checkTokenCards() {
        if (mainViewModel.favoriteCard != null) {
            checkPermission()
        } else {
            showAddCardDialog()
        }
    }

    private fun openFridge(token: String) {
        navigationController.navigate(
            R.id.action_global_helloFridgeFragment,
            bundleOf("FRIDGE_TOKEN" to token)
        )
    }

    private fun openFridgeTrustedUser() {
        navigationController.navigate(R.id.action_global_takeProductFragment)
    }

    /**
     * Nothing is shown when there is no favorite card, so the debt amount is then dropped.
     */
    private fun openFridgeDebtorUser(debt: Int) {
        val card = mainViewModel.favoriteCard
        if (card != null) showDebtorWindow(debt, card)
    }

    private fun getAppLanguage(context: Context): String {
        val preferences = context.getSharedPreferences(PreferencesStore.PREF_FILE_NAME, Context.MODE_PRIVATE)
        // The non-null default makes the assertion hold; with no stored language this returns
        // LOCALE_SYS.
        return preferences.getString(PreferencesStore.LANGUAGE, PreferencesStore.LOCALE_SYS)!!
    }

    private fun closeDialogDebtor() {
        // Clearing the reference also stops the main-screen handler from showing the dialog again.
        debtorDialog?.run {
            this.dismiss()
            debtorDialog = null
        }
    }

    private fun showDebtorWindow(debtorSum: Int, tokenCard: ItemTokenCard) {
        // Each call replaces the stored dialog reference with a new one.
        debtorDialog = DebtorDialog(this@MainActivity)
        debtorDialog?.show()
        debtorDialog?.setData(debtorSum, tokenCard)
        debtorDialog?.setOnClick {
            when (it.id) {
                R.id.openFridgeButton -> {
                    // Pays with the card the dialog currently holds, which may have changed
                    // through ChangedFavoriteCard after a visit to the wallet.
                    debtorDialog?.card?.id?.let { id ->
                        paymentDebtor(id)
                    }
                }

                R.id.closeButton -> {
                    closeDialogDebtor()
                }

                R.id.tokenCardView -> {
                    // The dialog reference is kept, so the dialog appears again on the next
                    // main-screen arrival.
                    navigationController.navigate(R.id.action_global_tokenCardWalletFragment)
                }
            }
        }
    }

    private fun clicks() {
    }

    private fun getAppInfo() {
        // Success carries a Retrofit Response whose body is read as AppInfo; Retry and Kick fall
        // into the empty else branch and are ignored.
        mainViewModel.appInfo.observe(this) { result ->
            when (result) {
                is Result.Loading -> {
                    Log.d(TAG, "getAppInfo Loading")
                }

                is Result.Success<*> -> {
                    Log.d(TAG, "getAppInfo Success")
                    // A successful response may still have no body (HTTP 204); then there is nothing
                    // to compare and no dialog is shown.
                    val info = (result.data as Response<*>).body() as AppInfo?
                    if (info != null) {
                        // Prompt for an update when the installed version is below the critical one
                        if (Utils.versionCompare(BuildConfig.VERSION_NAME, info.criticalVersion) < 0) {

                            Log.d("TEST", BuildConfig.VERSION_NAME + " versionApp is smaller")

                            showUpdateAppDialog(this) {
                                try {
                                    // The market scheme opens the store app; when no activity
                                    // handles it, the web page for the same package is opened
                                    // instead.
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=$packageName")
                                        )
                                    )
                                } catch (e: ActivityNotFoundException) {
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                                        )
                                    )
                                }
                            }
                        }
                    } else {
                        Log.d(TAG, "getAppInfo ERROR: no body")
                    }
                }

                is Result.Exception -> {
                    Log.d(TAG, "getAppInfo Exception ${result.exception.message}")
                    showDialog(
                        getString(R.string.dialog_title_error),
                        result.exception.getErrorReadable(this@MainActivity)
                    )
                }
                else -> {}
            }
        }
    }


    /**
     * Loads server settings once per session, as gated by isFirstLocalStart. A code of 0 is only
     * logged and any other code shows an error dialog; unlike the other requests, Kick only logs
     * and does not log out.
     */
    private fun getSettings() {
        mainViewModel.settings.observe(this) { result ->
            when (result) {
                is Result.Loading -> {
                    Log.d(TAG, "getSettings Loading")
                }

                is Result.Success -> {
                    Log.d(TAG, "getSettings Success")
                    val resultValue = result.data

                    if (resultValue.error.code == 0) {
                        Log.d(TAG, "getSettings CODE_SUCCESS")
                    } else {
                        Log.d(TAG, "ERROR ${resultValue.error.message}")
                        showDialog(
                            getString(R.string.dialog_title_error),
                            resultValue.error.code.getErrorName(this@MainActivity)
                        )
                    }
                }

                is Result.Retry -> {
                    Log.d(TAG, "getSettings Retry ")
                    getSettings()
                }

                is Result.Kick -> {
                    Log.d(TAG, "getSettings Kick")
                }

                is Result.Exception -> {
                    Log.d(TAG, "getSettings Exception ${result.exception.message}")
                    showToast(
                        result.exception.getErrorReadable(this@MainActivity)
                    )
                }
            }
        }
    }

    private fun logout() {
        // Resetting the flag makes the next main-screen arrival load settings and schedule the
        // token refresh again.
        isFirstLocalStart = true
        mainViewModel.logout()
        navigationController.navigate(R.id.action_global_logout)
    }

    private fun showLoading(show: Boolean) {
        // gone hides the overlay when given true, hence the negation.
        loadingContainer.gone(!show)
    }

}
