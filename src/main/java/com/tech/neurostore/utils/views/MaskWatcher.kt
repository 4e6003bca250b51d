package com.tech.neurostore.utils.views

import android.text.Editable
import android.text.TextWatcher

class MaskWatcher(private val mask: String) : TextWatcher {
    private var isRunning = false

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(editable: Editable) {
        if (isRunning) {
            return
        }
        isRunning = true
        var parsed = ""
        var mString: String = editable.toString()
        for (element in mask) {
            if (element != '#') {
                mString = mString.replace(element.toString(), "")
            }
        }
        if (!mask.contains("?#")) {
            for (element in mask) {
                if (element == '#') {
                    if (mString.isNotEmpty()) {
                        parsed += mString[0]
                        mString = mString.substring(1)
                    } else {
                        break
                    }
                } else {
                    if (mString.isNotEmpty()) {
                        parsed += element
                    } else {
                        break
                    }
                }
            }
        } else {
            parsed =
                mask.substringBefore("?#") + unmasked + mask.substringAfter("?#")
        }
        editable.replace(0, editable.length, parsed)
        isRunning = false
    }
}
