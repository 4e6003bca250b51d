/*
 * Builds, shows and returns small themed dialogs. Each function creates a Dialog with
 * CustomDialogStyle, removes the title bar, makes the window background transparent and centers
 * it. It inflates one layout, fills text from a model or from its arguments, and wires click
 * listeners. Those listeners either pass the tapped View or route string to the caller's callback,
 * close the dialog, or switch panels inside the same window. Each function calls show() before
 * returning, so the caller gets a dialog that is already visible and can keep it to dismiss later.
 * No state is shared between calls: each Dialog owns its own views and listeners.
 */
package com.tech.neurostore.utils

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.tech.neurostore.R
import com.tech.neurostore.data.model.ItemTokenCard
import com.tech.neurostore.data.model.PushFridge
import com.tech.neurostore.data.network.respopses.Fridge

fun showSaleDialog(
    context: Context, fridge: Fridge,
    onClick: (View) -> Unit
): Dialog =
    Dialog(context, R.style.CustomDialogStyle).apply {
        // requestWindowFeature has to run before setContentView, because Android throws once
        // content has been added to the window. The same order repeats in every function below.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        setContentView(R.layout.dialog_fridge_info)
        // Dialog.window is nullable from Kotlin, so each !! throws if no window exists. The
        // transparent background lets the layout's own shape show through, and WRAP_CONTENT sizes
        // the window to that layout.
        window!!.setGravity(Gravity.CENTER)
        window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Dialog.findViewById returns null when the id is not in dialog_fridge_info, so a missing
        // id fails only where the view is first used below.
        val saleTextView = findViewById<TextView>(R.id.saleTextView)
        val fridgeNameTextView = findViewById<TextView>(R.id.fridgeNameTextView)
        val addressNameTextView = findViewById<TextView>(R.id.addressNameTextView)
        val menuButton = findViewById<Button>(R.id.menuButton)
        val saleConstraintLayout = findViewById<ConstraintLayout>(R.id.saleConstraintLayout)
        val findFridgeLinearLayout = findViewById<LinearLayout>(R.id.findFridgeLinearLayout)
        val closeImageView = findViewById<ImageView>(R.id.closeImageView)

        // set up text
        saleTextView.text = fridge.discount.title
        // The discount title set just above is only read in this sale variant, so fridge.discount
        // must be present whenever showSaleDialog is chosen.
        fridgeNameTextView.text = fridge.name
        addressNameTextView.text = fridge.address

        // The menu button and the sale panel both pass their own View to onClick and then close.
        // The caller can tell which one was tapped from it.id.
        menuButton.setOnClickListener {
            onClick(it)
            dismiss()
        }
        saleConstraintLayout.setOnClickListener {
            onClick(it)
            dismiss()
        }
        // Unlike the two listeners above, tapping this view calls onClick but leaves the dialog
        // open, so the caller decides whether to dismiss the returned Dialog.
        findFridgeLinearLayout.setOnClickListener {
            onClick(it)
        }
        closeImageView.setOnClickListener {
            dismiss()
        }
        show()
    }

/**
 * Uses the same dialog_fridge_info layout as showSaleDialog but never reads fridge.discount. The
 * sale panel is hidden, and tapping the find-fridge view here closes the dialog after the
 * callback.
 */
fun showDefaultDialog(
    context: Context, fridge: Fridge,
    onClick: (View) -> Unit
): Dialog =
    Dialog(context, R.style.CustomDialogStyle).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        setContentView(R.layout.dialog_fridge_info)
        window!!.setGravity(Gravity.CENTER)
        window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val fridgeNameTextView = findViewById<TextView>(R.id.fridgeNameTextView)
        val addressNameTextView = findViewById<TextView>(R.id.addressNameTextView)
        val menuButton = findViewById<Button>(R.id.menuButton)
        val saleConstraintLayout = findViewById<ConstraintLayout>(R.id.saleConstraintLayout)
        val findFridgeLinearLayout = findViewById<LinearLayout>(R.id.findFridgeLinearLayout)
        val closeImageView = findViewById<ImageView>(R.id.closeImageView)
        // Writes the fridge's toString() to logcat under the DIALOG tag each time this dialog is
        // built.
        Log.d("DIALOG", "fridge $fridge")
        // INVISIBLE hides the sale panel but keeps its space in the layout, so the card's size
        // matches the sale variant.
        saleConstraintLayout.visibility = View.INVISIBLE
        // set up text
        fridgeNameTextView.text = fridge.name
        addressNameTextView.text = fridge.address
        menuButton.setOnClickListener {
            onClick(it)
            dismiss()
        }
        // Unlike showSaleDialog, this listener passes the panel to onClick without dismissing.
        saleConstraintLayout.setOnClickListener {
            onClick(it)
        }
        findFridgeLinearLayout.setOnClickListener {
            onClick(it)
            dismiss()
        }
        closeImageView.setOnClickListener {
            dismiss()
        }
        show()
    }

/**
 * Third variant on dialog_fridge_info, for a fridge with no usable name yet. The title comes from
 * a string resource, and only the address is taken from fridge.
 */
fun showOpeningSoonDialog(
    context: Context, fridge: Fridge,
    onClick: (View) -> Unit
): Dialog =
        Dialog(context, R.style.CustomDialogStyle).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        setContentView(R.layout.dialog_fridge_info)
        window!!.setGravity(Gravity.CENTER)
        window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val fridgeNameTextView = findViewById<TextView>(R.id.fridgeNameTextView)
        val addressNameTextView = findViewById<TextView>(R.id.addressNameTextView)
        val menuButton = findViewById<Button>(R.id.menuButton)
        val saleConstraintLayout = findViewById<ConstraintLayout>(R.id.saleConstraintLayout)
        val findFridgeLinearLayout = findViewById<LinearLayout>(R.id.findFridgeLinearLayout)
        val closeImageView = findViewById<ImageView>(R.id.closeImageView)
        // The sale panel is made INVISIBLE, and the menu button and find-fridge view are passed to
        // gone(true). The listeners set on them later are still attached.
        saleConstraintLayout.visibility = View.INVISIBLE
        menuButton.gone(true)
        findFridgeLinearLayout.gone(true)
        // The single-float setTextSize interprets 24f in scaled pixels, so the value follows the
        // user's font-size setting.
        fridgeNameTextView.setTextSize(
            24f
        )
        // set up text
        fridgeNameTextView.text =
            context.resources.getString(R.string.map_marker_new_fridge)
        addressNameTextView.text = fridge.address
        // The tap listeners here only forward to onClick. Closing is left to closeImageView and,
        // since the dialog is cancelable, to the back key.
        menuButton.setOnClickListener {
            onClick(it)
        }
        saleConstraintLayout.setOnClickListener {
            onClick(it)
        }
        findFridgeLinearLayout.setOnClickListener {
            onClick(it)
        }
        closeImageView.setOnClickListener {
            dismiss()
        }
        show()
    }

/**
 * Shows the discount of fridge on dialog_sale: title, description and the limited text. There is
 * no callback, and the OK view only closes the dialog.
 */
fun showDetailSaleDialog(context: Context, fridge: Fridge): Dialog =
    Dialog(context, R.style.CustomDialogStyle).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        setContentView(R.layout.dialog_sale)
        window!!.setGravity(Gravity.CENTER)
        window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // set up text
        val saleTitleTextView = findViewById<TextView>(R.id.saleTitleTextView)
        val saleMassageTextView = findViewById<TextView>(R.id.saleMassageTextView)
        val saleValidityTextView = findViewById<TextView>(R.id.saleValidityTextView)
        // fridge.discount is read once and reused for all three fields.
        val discount = fridge.discount
        saleTitleTextView.text = discount.title
        saleMassageTextView.text = discount.description
        saleValidityTextView.text = discount.limited

        // okTextView is the only listener wired here, and it only dismisses.
        findViewById<TextView>(R.id.okTextView)!!.setOnClickListener { dismiss() }
        show()
    }

/**
 * Reports a debt amount for the given card. debtorSum is a whole number of hundredths, and the
 * card's pan is shown as stored.
 */
fun showDebtorDialog(context: Context, debtorSum: Int, tokenCard: ItemTokenCard, onClick: (View) -> Unit): Dialog =
    Dialog(context, R.style.CustomDialogStyle).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        setContentView(R.layout.dialog_debtor)
        window!!.setGravity(Gravity.CENTER)
        window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Besides the text views, the dialog holds two panels, debtConstraintLayout and
        // debtAnimConstraintLayout, which okTextView toggles.
        val debtorCountTextView = findViewById<TextView>(R.id.debtorCountTextView)
        val panTextView = findViewById<TextView>(R.id.panTextView)
        val closeTextView = findViewById<TextView>(R.id.closeTextView)
        val okTextView = findViewById<TextView>(R.id.okTextView)
        val detailLinearLayout = findViewById<LinearLayout>(R.id.detailLinearLayout)
        val debtConstraintLayout = findViewById<ConstraintLayout>(R.id.debtConstraintLayout)
        val debtAnimConstraintLayout = findViewById<ConstraintLayout>(R.id.debtAnimConstraintLayout)

        // set up text
        debtorCountTextView.text =
            context.resources.getString(R.string.dialog_debtor_count, debtorSum / 100f)
        panTextView.text = tokenCard.pan

        // The detail link passes its View to onClick and closes the dialog.
        detailLinearLayout.setOnClickListener {
            onClick(it)
            dismiss()
        }

        // OK passes its View to onClick and then calls gone(true) on the debt panel and
        // gone(false) on the animation panel, without dismissing. The dialog stays open until
        // closeTextView or the back key closes it.
        okTextView.setOnClickListener {
            onClick(it)
            debtConstraintLayout.gone(true)
            debtAnimConstraintLayout.gone(false)
        }

        closeTextView.setOnClickListener { dismiss() }
        show()
    }

/**
 * With no declared return type, the function returns the Dialog produced by apply. Two panels
 * share one window, and only addCardTextView reaches the caller's callback.
 */
fun showUnitedAddCardDialogAndHelp(context: Context, onClick: (View) -> Unit)=
    Dialog(context, R.style.CustomDialogStyle).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        setContentView(R.layout.dialog_united_add_card_and_help)
        window!!.setGravity(Gravity.CENTER)
        window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // addCardDialog and addCardHelpDialog are panels in dialog_united_add_card_and_help, not
        // separate Dialog objects.
        val addCardDialog = findViewById<ConstraintLayout>(R.id.addCardDialog)
        val addCardHelpDialog = findViewById<ConstraintLayout>(R.id.addCardHelpDialog)

        val detailLinearLayout = findViewById<LinearLayout>(R.id.detailLinearLayout)
        val closeTextView = findViewById<TextView>(R.id.closeTextView)
        val addCardTextView = findViewById<TextView>(R.id.addCardTextView)
        val backImageView = findViewById<ImageView>(R.id.backImageView)
        val okTextView = findViewById<TextView>(R.id.okTextView)

        // The detail link calls gone(true) on the add-card panel and gone(false) on the help
        // panel, without calling onClick or closing.
        detailLinearLayout.setOnClickListener {
            addCardDialog.gone(true)
            addCardHelpDialog.gone(false)
        }

        closeTextView.setOnClickListener {
            dismiss()
        }
        addCardTextView.setOnClickListener {
            onClick(it)
            dismiss()
        }
        // Back and OK both reverse the detail link's gone calls, so the window returns to the
        // add-card panel however the help panel is left.
        backImageView.setOnClickListener {
            addCardHelpDialog.gone(true)
            addCardDialog.gone(false)
        }
        okTextView.setOnClickListener {
            addCardHelpDialog.gone(true)
            addCardDialog.gone(false)
        }
        show()
    }

/**
 * Add-card prompt on dialog_add_card. Its detail link both switches panels and notifies the
 * caller, unlike the united variant.
 */
fun showAddCardDialog(context: Context, onClick: (View) -> Unit): Dialog =
    Dialog(context, R.style.CustomDialogStyle).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        setContentView(R.layout.dialog_add_card)
        window!!.setGravity(Gravity.CENTER)
        window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val addCardConstraintLayout = findViewById<ConstraintLayout>(R.id.addCardConstraintLayout)
        val addCardHelpConstraintLayout =
            findViewById<ConstraintLayout>(R.id.addCardHelpConstraintLayout)

        // The two gone calls run before onClick, and the dialog stays open, so the callback sees
        // the help panel already switched.
        findViewById<LinearLayout>(R.id.detailLinearLayout).setOnClickListener {
            addCardConstraintLayout.gone(true)
            addCardHelpConstraintLayout.gone(false)
            onClick(it)
        }

        findViewById<TextView>(R.id.closeTextView).setOnClickListener { dismiss() }
        // The add-card action passes its View to onClick and then closes.
        findViewById<TextView>(R.id.addCardTextView)!!.setOnClickListener {
            onClick(it)
            dismiss()
        }

        show()
    }

/**
 * Standalone help dialog. The back image and OK both only dismiss, and nothing is reported to the
 * caller.
 */
fun showAddCardHelpDialog(context: Context): Dialog =
    Dialog(context, R.style.CustomDialogStyle).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        setContentView(R.layout.dialog_add_card_help)
        window!!.setGravity(Gravity.CENTER)
        window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        findViewById<ImageView>(R.id.backImageView).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.okTextView)!!.setOnClickListener { dismiss() }
        show()
    }

/**
 * setCancelable(false) blocks the back key, and the update button calls onUpdateClick on every tap
 * without dismissing. The dialog therefore closes only when the caller dismisses the returned
 * Dialog.
 */
fun showUpdateAppDialog(context: Context, onUpdateClick: () -> Unit): Dialog =
    Dialog(context, R.style.CustomDialogStyle).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)
        setContentView(R.layout.dialog_update_app)
        window!!.setGravity(Gravity.CENTER)
        window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        findViewById<Button>(R.id.updateButton)!!.setOnClickListener { onUpdateClick() }
        show()
    }

/**
 * Non-cancelable dialog whose window fills its parent in both directions, so the image view gets
 * the full area.
 */
fun showZoomImageDialog(context: Context, image: Drawable?): Dialog =
    Dialog(context, R.style.CustomDialogStyle).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)
        setContentView(R.layout.dialog_zoom)
        window!!.setGravity(Gravity.CENTER)
        window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // image may be null, and setImageDrawable(null) leaves the view with no drawable. The
        // close image is the only way out because back is disabled.
        findViewById<ImageView>(R.id.zoomableImageView)!!.setImageDrawable(image)
        findViewById<ImageView>(R.id.closeImageView)!!.setOnClickListener { dismiss() }
        show()
    }

/**
 * Static dialog_bonus_wallet content. Back and OK both only dismiss.
 */
fun showBonusWalletDialog(context: Context): Dialog =
    Dialog(context, R.style.CustomDialogStyle).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        setContentView(R.layout.dialog_bonus_wallet)
        window!!.setGravity(Gravity.CENTER)
        window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        findViewById<ImageView>(R.id.backImageView)!!.setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.okTextView)!!.setOnClickListener { dismiss() }
        show()
    }

/**
 * Shows a push message with a remote background image. The button runs onButtonClick and then
 * closes.
 */
fun showPushInfoDialog(
    context: Context,
    pushFridge: PushFridge,
    onButtonClick: () -> Unit
): Dialog =
    Dialog(context, R.style.CustomDialogStyle).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        setContentView(R.layout.dialog_push)
        window!!.setGravity(Gravity.CENTER)
        window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val backgroundImageView = findViewById<ImageView>(R.id.backgroundImageView)
        // Glide loads pushFridge.image asynchronously, tied to the lifetime of context. It shows a
        // half-size thumbnail first and falls back to the same local drawable while loading and on
        // failure, with DiskCacheStrategy.AUTOMATIC choosing what is cached on disk.
        Glide.with(context)
            .load(pushFridge.image)
            .thumbnail(0.5f)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .placeholder(R.drawable.image_fridge_info_background)
            .error(R.drawable.image_fridge_info_background)
            .into(backgroundImageView)

        // Title, message and additional text are copied from pushFridge as they are.
        val titleTextView = findViewById<TextView>(R.id.titleTextView)
        titleTextView.text = pushFridge.title

        val messageTextView = findViewById<TextView>(R.id.messageTextView)
        messageTextView.text = pushFridge.message

        val messageAdditionalTextView = findViewById<TextView>(R.id.messageAdditionalTextView)
        messageAdditionalTextView.text = pushFridge.additional

        findViewById<ImageView>(R.id.closeImageView)!!.setOnClickListener { dismiss() }
        // onButtonClick runs before dismiss, so the callback still runs while the dialog is
        // showing.
        findViewById<TextView>(R.id.buttonTextView)!!.setOnClickListener {
            onButtonClick()
            dismiss()
        }

        show()
    }

/**
 * Reuses dialog_push without loading pushFridge.image, so backgroundImageView keeps whatever its
 * layout gives it. The button label is replaced with dialog_push_skip.
 */
fun showPushFridgeDialog(
    context: Context,
    pushFridge: PushFridge,
    onButtonClick: (route: String) -> Unit
): Dialog =
    Dialog(context, R.style.CustomDialogStyle).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        setContentView(R.layout.dialog_push)
        window!!.setGravity(Gravity.CENTER)
        window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val titleTextView = findViewById<TextView>(R.id.titleTextView)
        titleTextView.text = pushFridge.title

        val messageTextView = findViewById<TextView>(R.id.messageTextView)
        messageTextView.text = pushFridge.message

        val messageAdditionalTextView = findViewById<TextView>(R.id.messageAdditionalTextView)
        messageAdditionalTextView.text = pushFridge.additional

        findViewById<ImageView>(R.id.closeImageView)!!.setOnClickListener { dismiss() }
        // The button always passes the fixed route string TOKEN to onButtonClick and then closes.
        // No value from pushFridge reaches the callback.
        findViewById<TextView>(R.id.buttonTextView)!!.apply {
            this.text = context.getString(R.string.dialog_push_skip)
            setOnClickListener {
                onButtonClick("TOKEN")
                dismiss()
            }
        }

        show()
    }

/**
 * Generic message dialog: title and message come from the arguments, and the button only
 * dismisses, with no callback.
 */
fun showInfoDialog(context: Context, title: String, message: String): Dialog =
    Dialog(context, R.style.CustomDialogStyle).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        setContentView(R.layout.dialog_info)
        window!!.setGravity(Gravity.CENTER)
        window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val titleTextView = findViewById<TextView>(R.id.titleTextView)
        titleTextView.text = title

        val messageTextView = findViewById<TextView>(R.id.messageTextView)
        messageTextView.text = message

        // apply is used only to attach the listener, so the button's label stays whatever
        // dialog_info defines.
        findViewById<TextView>(R.id.buttonTextView)!!.apply {
            setOnClickListener {
                dismiss()
            }
        }

        show()
    }
