/*
 * TextWatcher that shows a status TextView while the watched text has non-blank content, and hides
 * it otherwise.
 */
package com.torlanor.player

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

class StatusVisibilityWatcher(private val status: TextView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // GONE frees the status's layout space, and whitespace-only text also hides it.
        status.visibility = if (s.isNullOrBlank()) View.GONE else View.VISIBLE
    }
    override fun afterTextChanged(s: Editable?) = Unit
}
