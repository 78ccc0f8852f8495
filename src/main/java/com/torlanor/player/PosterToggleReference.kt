package com.torlanor.player

import org.json.JSONObject

/**
 * Forwards to VodBrowser.toggle, and throws ClassCastException for any other receiver.
 */
internal class PosterToggleReference(private val receiver: Any) : Function1<JSONObject, Unit> {
    override fun invoke(p0: JSONObject) {
        (receiver as VodBrowser).toggle(p0)
    }
}
