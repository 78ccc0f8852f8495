/*
 * TextWatcher that passes the full current text to a callback on every edit and ignores the before
 * and after hooks.
 */
package com.torlanor.player

import android.text.Editable
import android.text.TextWatcher

class TextChangeWatcher(private val change: (String) -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        change(s.toString())
    }
    override fun afterTextChanged(s: Editable?) = Unit
}
