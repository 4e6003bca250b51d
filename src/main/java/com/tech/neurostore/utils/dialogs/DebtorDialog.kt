package com.tech.neurostore.utils.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.tech.neurostore.R
import com.tech.neurostore.data.model.ItemTokenCard
import com.tech.neurostore.utils.gone

/**
 * Shows the outstanding debt and the card it will be paid with. The views are set up here, so
 * setData and updateCard work before or after show(), and a dismissed dialog can be shown again.
 * Every tap reaches the setOnClick listener, which tells the views apart by id.
 */
class DebtorDialog(context: Context) : Dialog(context, R.style.CustomDialogStyle) {

    var card: ItemTokenCard? = null
        private set

    private var onClick: ((View) -> Unit)? = null

    private val debtorCountTextView: TextView
    private val panTextView: TextView

    init {
        // requestWindowFeature must run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        setContentView(R.layout.dialog_debtor)
        window!!.setGravity(Gravity.CENTER)
        window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        debtorCountTextView = findViewById<TextView>(R.id.debtorCountTextView)!!
        panTextView = findViewById<TextView>(R.id.panTextView)!!
        val debtConstraintLayout = findViewById<ConstraintLayout>(R.id.debtConstraintLayout)!!
        val debtAnimConstraintLayout = findViewById<ConstraintLayout>(R.id.debtAnimConstraintLayout)!!

        // Paying keeps the dialog open and swaps the debt panel for the progress panel. The caller
        // closes the dialog when the payment ends.
        findViewById<View>(R.id.openFridgeButton)!!.setOnClickListener {
            onClick?.invoke(it)
            debtConstraintLayout.gone(true)
            debtAnimConstraintLayout.gone(false)
        }
        // The caller dismisses and forgets the dialog.
        findViewById<View>(R.id.closeButton)!!.setOnClickListener {
            onClick?.invoke(it)
        }
        // Choosing another card leaves for the wallet; the caller shows this dialog again on return.
        findViewById<View>(R.id.tokenCardView)!!.setOnClickListener {
            onClick?.invoke(it)
            dismiss()
        }
    }

    fun setData(debtorSum: Int, tokenCard: ItemTokenCard) {
        // The debt comes in hundredths.
        debtorCountTextView.text =
            context.resources.getString(R.string.dialog_debtor_count, debtorSum / 100f)
        updateCard(tokenCard)
    }

    fun updateCard(card: ItemTokenCard) {
        this.card = card
        panTextView.text = card.pan
    }

    fun setOnClick(listener: (View) -> Unit) {
        onClick = listener
    }
}
