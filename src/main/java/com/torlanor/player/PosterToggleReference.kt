/*
 * Lets a VodBrowser's toggle action be passed as a plain (JSONObject) -> Unit callback.
 */
package com.torlanor.player

import org.json.JSONObject

/** Forwards to VodBrowser.toggle. */
internal class PosterToggleReference(private val receiver: VodBrowser) : Function1<JSONObject, Unit> {
    override fun invoke(item: JSONObject) {
        receiver.toggle(item)
    }
}
