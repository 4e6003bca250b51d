// Plain stand-in for the masked EditText library (no registry serves it): the attribute app:mask
// gives the pattern, '#' is a digit place and every other character is a literal; typed digits are
// laid into the mask as the user types, and rawText holds just those digits.
package br.com.sapereaude.maskedEditText

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.tech.neurostore.R

class MaskedEditText : AppCompatEditText {

    private var mask: String? = null
    private var formatting = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    /** The digits the user typed, without the mask's literals (the whole text when there is no mask). */
    val rawText: String
        get() = digitsOf(text?.toString() ?: "")

    private fun init(attrs: AttributeSet?) {
        val typed = context.obtainStyledAttributes(attrs, R.styleable.MaskedEditText)
        mask = typed.getString(R.styleable.MaskedEditText_mask)
        typed.recycle()
        if (mask.isNullOrEmpty()) return
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (formatting) return
                val formatted = format(digitsOf(s.toString()))
                if (formatted == s.toString()) return
                formatting = true
                s.replace(0, s.length, formatted)
                formatting = false
                setSelection(length())
            }
        })
    }

    /** Digits of [value], skipping a mask literal found at its own place. */
    private fun digitsOf(value: String): String {
        val mask = mask ?: return value
        val digits = StringBuilder()
        value.forEachIndexed { i, c ->
            val literal = i < mask.length && mask[i] != '#' && mask[i] == c
            if (!literal && c.isDigit()) digits.append(c)
        }
        return digits.take(mask.count { it == '#' }).toString()
    }

    /** Lays [digits] into the mask; literals appear only before a digit that follows them. */
    private fun format(digits: String): String {
        val mask = mask ?: return digits
        val out = StringBuilder()
        var next = 0
        for (m in mask) {
            if (next >= digits.length) break
            out.append(if (m == '#') digits[next++] else m)
        }
        return out.toString()
    }
}
