/*
 * Reformats edited text to a mask after each change. In the mask, '#' is a slot for one typed
 * character and any other character is a literal. A mask containing "?#" instead wraps all typed
 * text between the parts before and after that marker.
 */
package com.tech.neurostore.utils.views

import android.text.Editable
import android.text.TextWatcher

class MaskWatcher(private val mask: String) : TextWatcher {
    private var isRunning = false

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(editable: Editable) {
        // editable.replace below triggers this method again, and this flag makes that nested call
        // return at once.
        if (isRunning) {
            return
        }
        isRunning = true
        var parsed = ""
        var unmasked: String = editable.toString()
        // Every literal character of the mask is removed from the current text, leaving only the
        // typed characters.
        for (element in mask) {
            if (element != '#') {
                unmasked = unmasked.replace(element.toString(), "")
            }
        }
        if (!mask.contains("?#")) {
            // With mask "##-##", the text "1234" becomes "12-34", while "12" stays "12". A literal
            // is written only if typed characters remain after it.
            for (element in mask) {
                if (element == '#') {
                    if (unmasked.isNotEmpty()) {
                        parsed += unmasked[0]
                        unmasked = unmasked.substring(1)
                    } else {
                        break
                    }
                } else {
                    if (unmasked.isNotEmpty()) {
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
