/*
 * Four-digit PIN entry view. An on-screen keypad appends or removes digits, four dot views show
 * progress, and a PasswordListener is told about the PIN. Every key press goes through one inner
 * listener, which edits the StringBuilder sb, copies it into password and calls updateDots.
 * updateDots both repaints the dots and fires the callbacks for lengths 3 and 4. The keypad caps
 * input at four digits, so a full PIN stays until a delete or a call to resetPassword.
 */
package com.tech.neurostore.utils.views

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.tech.neurostore.R

class PassCodeView @JvmOverloads constructor(
    context: Context,  attributeSet: AttributeSet? = null,  defStyleAttr: Int = 0,
) : ConstraintLayout(context, attributeSet, defStyleAttr) {

    /**
     * Copy of sb, taken after every edit. updateDots reads its length and passes it to
     * onPasswordEntered.
     */
    private var password = ""
    private var sb = StringBuilder()

    interface PasswordListener {
        fun onPasswordEntered(password: String)
        fun onPasswordReset()
        fun onPasswordEditAfterWrong()
    }

    /**
     * Optional. With none set, edits still repaint the dots but fire no callbacks.
     */
    private var passwordListener: PasswordListener? = null

    init {
        inflate(context, R.layout.pass_code_view, this)

        initRes()
        // No listener can be set yet at this point, so this call only paints the empty state.
        updateDots()
    }

    private fun initRes() {
        initDigitalKeyboard()
    }

    fun setPasswordListener(passwordListener: PasswordListener) {
        this.passwordListener = passwordListener
    }

    /**
     * Only makes buttonSoft visible. Its click listener is attached in initDigitalKeyboard whether
     * the button is shown or not.
     */
    fun showBiometricButton(){
        findViewById<ImageButton>(R.id.buttonSoft).visibility = View.VISIBLE
    }
    
    private fun initDigitalKeyboard() {
        // One listener instance serves all twelve buttons, and onClick tells them apart by view
        // id.
        val onDigitalKeyboardClickListener = OnDigitalKeyboardClickListener()
        findViewById<Button>(R.id.button0).setOnClickListener(onDigitalKeyboardClickListener)
        findViewById<Button>(R.id.button1).setOnClickListener(onDigitalKeyboardClickListener)
        findViewById<Button>(R.id.button2).setOnClickListener(onDigitalKeyboardClickListener)
        findViewById<Button>(R.id.button3).setOnClickListener(onDigitalKeyboardClickListener)
        findViewById<Button>(R.id.button4).setOnClickListener(onDigitalKeyboardClickListener)
        findViewById<Button>(R.id.button5).setOnClickListener(onDigitalKeyboardClickListener)
        findViewById<Button>(R.id.button6).setOnClickListener(onDigitalKeyboardClickListener)
        findViewById<Button>(R.id.button7).setOnClickListener(onDigitalKeyboardClickListener)
        findViewById<Button>(R.id.button8).setOnClickListener(onDigitalKeyboardClickListener)
        findViewById<Button>(R.id.button9).setOnClickListener(onDigitalKeyboardClickListener)
        findViewById<ImageButton>(R.id.buttonDell).setOnClickListener(onDigitalKeyboardClickListener)
        findViewById<ImageButton>(R.id.buttonSoft).setOnClickListener(onDigitalKeyboardClickListener)
    }

    private fun updateDots() {
        Log.d("TEST", "Password length ${password.length}")
        // The length never passes 4 because addNumber refuses a fifth digit. Length 3 fires
        // onPasswordEditAfterWrong both when the third digit is typed and when a full PIN loses
        // its last digit. For example, typing 1, 2, 3, 4 fires onPasswordEditAfterWrong after
        // "123" and onPasswordEntered("1234") after the fourth digit.
        when (password.length) {
            0 -> {
                clearDots()
            }
            1 -> {
                select1Dots()
            }
            2 -> {
                select2Dots()
            }
            3 -> {
                select3Dots()
                passwordListener?.onPasswordEditAfterWrong()
            }
            4 -> {
                select4Dots()
                passwordListener?.onPasswordEntered(password)
            }
        }
    }

    /**
     * Clears both copies and the dots directly instead of going through updateDots, so only
     * onPasswordReset fires.
     */
    fun resetPassword() {
        sb.clear()
        password = ""
        clearDots()
        passwordListener?.onPasswordReset()
    }

    private fun clearDots() {
        // Dots show as filled for entered digits, selected for the next slot and empty beyond
        // that. With no digits, the first dot is the selected one.
        findViewById<View>(R.id.dot1View).setBackgroundResource(R.drawable.selected_dot)
        findViewById<View>(R.id.dot2View).setBackgroundResource(R.drawable.empty_dot)
        findViewById<View>(R.id.dot3View).setBackgroundResource(R.drawable.empty_dot)
        findViewById<View>(R.id.dot4View).setBackgroundResource(R.drawable.empty_dot)
    }

    private fun select1Dots() {
        findViewById<View>(R.id.dot1View).setBackgroundResource(R.drawable.filled_dot)
        findViewById<View>(R.id.dot2View).setBackgroundResource(R.drawable.selected_dot)
        findViewById<View>(R.id.dot3View).setBackgroundResource(R.drawable.empty_dot)
        findViewById<View>(R.id.dot4View).setBackgroundResource(R.drawable.empty_dot)
    }

    private fun select2Dots() {
        findViewById<View>(R.id.dot1View).setBackgroundResource(R.drawable.filled_dot)
        findViewById<View>(R.id.dot2View).setBackgroundResource(R.drawable.filled_dot)
        findViewById<View>(R.id.dot3View).setBackgroundResource(R.drawable.selected_dot)
        findViewById<View>(R.id.dot4View).setBackgroundResource(R.drawable.empty_dot)
    }

    private fun select3Dots() {
        findViewById<View>(R.id.dot1View).setBackgroundResource(R.drawable.filled_dot)
        findViewById<View>(R.id.dot2View).setBackgroundResource(R.drawable.filled_dot)
        findViewById<View>(R.id.dot3View).setBackgroundResource(R.drawable.filled_dot)
        findViewById<View>(R.id.dot4View).setBackgroundResource(R.drawable.selected_dot)
    }

    /**
     * All four dots are filled and none is selected, since no slot is left.
     */
    private fun select4Dots() {
        findViewById<View>(R.id.dot1View).setBackgroundResource(R.drawable.filled_dot)
        findViewById<View>(R.id.dot2View).setBackgroundResource(R.drawable.filled_dot)
        findViewById<View>(R.id.dot3View).setBackgroundResource(R.drawable.filled_dot)
        findViewById<View>(R.id.dot4View).setBackgroundResource(R.drawable.filled_dot)
    }

    private inner class OnDigitalKeyboardClickListener : OnClickListener {
        private fun addNumber(number: String) {
            // Input past four digits is ignored, so a complete PIN stays until a delete or
            // resetPassword.
            if (sb.length < 4) {
                sb.append(number)
                password = sb.toString()
                updateDots()
            }
        }

        private fun dellLastNumber() {
            // Deleting from an empty PIN does nothing and fires no callback.
            if (sb.isNotEmpty()) {
                sb.delete(sb.length - 1, sb.length)
                password = sb.toString()
                updateDots()
            }
        }

        override fun onClick(view: View) {
            when (view.id) {
                R.id.button0 -> addNumber("0")
                R.id.button1 -> addNumber("1")
                R.id.button2 -> addNumber("2")
                R.id.button3 -> addNumber("3")
                R.id.button4 -> addNumber("4")
                R.id.button5 -> addNumber("5")
                R.id.button6 -> addNumber("6")
                R.id.button7 -> addNumber("7")
                R.id.button8 -> addNumber("8")
                R.id.button9 -> addNumber("9")
                R.id.buttonDell -> dellLastNumber()
                R.id.buttonSoft -> dellLastNumber()
            }
        }
    }
}
