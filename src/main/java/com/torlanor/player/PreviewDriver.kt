/*
 * Declares a preview player that attaches to a FrameLayout host, plays a selected JSON item and
 * reports changes through listener.
 */
package com.torlanor.player

import android.widget.FrameLayout
import org.json.JSONObject

interface PreviewDriver {
    val current: JSONObject?
    val playing: Boolean
    var listener: ((JSONObject?, String, Boolean) -> Unit)?

    fun attach(host: FrameLayout)

    fun select(item: JSONObject)

    fun fullScreen()

    fun setActive(value: Boolean)

    fun close()
}
