/*
 * Shows the user's saved token cards in a list, loaded through an activity-scoped view model, and
 * lets the user open an add-card screen, mark a card as favorite or remove it. After the view is
 * created, the adapter is attached, the toolbar and help-row clicks are wired, and the card list
 * request starts; the adapter then calls back through the CardListener methods. Each request is
 * observed as a sequence of results: Loading shows the spinner, Success with error code 0 updates
 * the screen, Retry repeats the request, Kick logs out, and an exception or nonzero code shows an
 * error dialog. A successful removal clears the adapter and reloads the whole list.
 */
package com.tech.neurostore.ui.wallet

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioGroup

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tech.neurostore.MainActivity
import com.tech.neurostore.R
import com.tech.neurostore.data.model.ItemTokenCard
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.ui.wallet.adapter.WalletAdapter
import com.tech.neurostore.ui.wallet.viewmodel.WalletViewModel
import com.tech.neurostore.utils.getErrorName
import com.tech.neurostore.utils.gone
import com.tech.neurostore.utils.getErrorReadable
import com.tech.neurostore.utils.hideKeyboard
import com.tech.neurostore.utils.showAddCardHelpDialog
import com.tech.neurostore.utils.showDialog

class TokenCardWalletFragment : Fragment(R.layout.fragment_token_card_wallet),
    WalletAdapter.CardListener {

    private val TAG = TokenCardWalletFragment::class.simpleName
    /**
     * Scoped to the activity, so this fragment shares one WalletViewModel instance with any other
     * fragment of the same activity that uses activityViewModels.
     */
    private val walletViewModel: WalletViewModel by activityViewModels()
    /**
     * Built lazily because requireContext only works once the fragment is attached; the first
     * access happens in initRes.
     */
    private val adapter: WalletAdapter by lazy { WalletAdapter(requireContext(), this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter must be attached before getTokenCardList runs, since the list observer
        // writes straight into it.
        initRes()
        clicks()

        getTokenCardList()
    }

    private fun clicks() {

        requireView().findViewById<Toolbar>(R.id.myCardListToolbar).setNavigationOnClickListener {
            // The keyboard is hidden before popping so it does not stay open over the previous
            // screen.
            requireContext().hideKeyboard()
            findNavController().popBackStack()
        }

        requireView().findViewById<LinearLayout>(R.id.addCardHelpLinearLayout).setOnClickListener {
            showAddCardHelpDialog(requireContext())
        }
    }

    private fun initRes() {
        requireView().findViewById<RecyclerView>(R.id.rvCards).adapter = adapter
    }

    override fun addCard() {
        findNavController().navigate(
            R.id.action_tokenCardWalletFragment_to_addTokenCardFragment
        )
    }

    override fun onSettingsCard(card: ItemTokenCard) {
        val dialog = BottomSheetDialog(requireContext(), R.style.AppBottomSheetDialogTheme)
        val bottomSheetView = requireActivity().layoutInflater.inflate(
            R.layout.bottom_sheet_my_cards, null
        )

        dialog.setContentView(bottomSheetView)

        // Picking either radio button acts at once and dismisses the sheet; the sheet has no
        // confirm step.
        bottomSheetView.findViewById<RadioGroup>(R.id.rbGroup).setOnCheckedChangeListener { radioGroup, id ->
            when (id) {
                R.id.rbFavorite -> {
                    // The adapter marks the card right away, while the view model stores it as the
                    // favorite separately.
                    adapter.setFavorite(card.id)
                    walletViewModel.saveFavoriteCard(card)
                    dialog.dismiss()
                }
                R.id.rbRemove -> {
                    removeTokenCard(card.id)
                    // The stored favorite is cleared at once when the removed card was the
                    // favorite, without waiting for the removal result.
                    if (card.isFavorite) {
                        walletViewModel.clearFavoriteCard()
                    }
                    dialog.dismiss()
                }

            }
        }

        dialog.show()
    }

    override fun onSelectCard(card: ItemTokenCard) {
        // Falls back to 0 when there is no previous back stack entry, so the comparison below is
        // then false.
        val previousDestinationId =
            findNavController().previousBackStackEntry?.destination?.id ?: 0

        val isPreviousSettingsFragment = (previousDestinationId == R.id.settingsFragment)
        if (isPreviousSettingsFragment) {
            Log.d(TAG, "Previous settingsFragment")

        }
    }

    override fun getCardNumber(card: ItemTokenCard?) {
    }

    private fun getTokenCardList() {
        Log.d(TAG, "getTokenCardList START")
        // Bound to viewLifecycleOwner, so results stop reaching this code once the fragment's view
        // is destroyed.
        walletViewModel.getTokenCardList().observe(viewLifecycleOwner) {
            if (it is Result.Loading) {
                Log.d(TAG, "getTokenCardList Loading")
                showLoading(true)
            } else if (it is Result.Success) {
                Log.d(TAG, "getTokenCardList Success")
                showLoading(false)
                // Code 0 from the response means success; any other code is turned into a message
                // by getErrorName.
                if (it.data.error.code == 0) {
                    // With cards, the help row is hidden; with an empty list, the adapter shows
                    // only its add button and the help row is shown.
                    if (it.data.cardList.isNotEmpty()) {
                        // The list is passed through the view model's getListWithFavorite before
                        // the adapter receives it.
                        adapter.setData(walletViewModel.getListWithFavorite(it.data.cardList))
                        requireView().findViewById<View>(R.id.addCardHelpLinearLayout)
                            .gone(true)
                    } else {
                        adapter.setOnlyButton()
                        requireView().findViewById<View>(R.id.addCardHelpLinearLayout)
                            .gone(false)
                    }
                    Log.d(TAG, "getTokenCardList COUNT ${it.data.total}")
                } else {
                    Log.d(TAG, "ERROR ${it.data.error.message}")
                    // context may be null if the fragment is detached when the result arrives, in
                    // which case no dialog is shown.
                    context?.let { c ->
                        c.showDialog(getString(R.string.dialog_title_error),
                            it.data.error.code.getErrorName(requireContext()))
                    }
                }
            } else if (it is Result.Retry) {
                Log.d(TAG, "getTokenCardList Retry ")
                // Issues the request again, which starts a new observation of a new result stream.
                getTokenCardList()
            } else if (it is Result.Kick) {
                Log.d(TAG, "getTokenCardList Kick")
                logout()
            } else if (it is Result.Exception) {
                Log.d(TAG, "forgotPin Exception ${it.exception.message}")
                showLoading(false)
                context?.let { c ->
                    c.showDialog(getString(R.string.dialog_title_error),
                        it.exception.getErrorReadable(requireContext()))
                }
            }
        }
    }

    private fun removeTokenCard(uuid: String) {
        walletViewModel.removeTokenCard(uuid).observe(viewLifecycleOwner) {
            if (it is Result.Loading) {
                Log.d(TAG, "removeTokenCard Loading")
                showLoading(true)
            } else if (it is Result.Success) {
                Log.d(TAG, "removeTokenCard Success")
                showLoading(false)
                if (it.data.error.code == 0) {
                    // The adapter is emptied and the list is fetched again, so the screen shows
                    // the list as returned after the removal.
                    adapter.clear()
                    getTokenCardList()
                } else {
                    Log.d(TAG, "ERROR ${it.data.error.message}")
                    context?.let { c ->
                        c.showDialog(getString(R.string.dialog_title_error),
                            it.data.error.code.getErrorName(requireContext()))
                    }
                }
            } else if (it is Result.Retry) {
                Log.d(TAG, "removeTokenCard Retry ")
                // Retries with the same uuid.
                removeTokenCard(uuid)
            } else if (it is Result.Kick) {
                Log.d(TAG, "removeTokenCard Kick")
                logout()
            } else if (it is Result.Exception) {
                Log.d(TAG, "removeTokenCard Exception ${it.exception.message}")
                showLoading(false)
                context?.let { c ->
                    c.showDialog(getString(R.string.dialog_title_error),
                        it.exception.getErrorReadable(requireContext()))
                }
            }
        }
    }

    private fun logout() {
        // Sets MainActivity.isFirstLocalStart to true, then asks the view model to log out, then
        // navigates with the global logout action.
        MainActivity.isFirstLocalStart = true
        walletViewModel.logout()
        findNavController().navigate(R.id.action_global_logout)
    }

    private fun showLoading(isLoading: Boolean) {
        // gone takes the hidden state, so showLoading(true) passes false and the loading container
        // becomes visible.
        requireView().findViewById<View>(R.id.loadingContainer)
            .gone(!isLoading)
    }
}
