package com.torlanor.player

import org.json.JSONObject

/**
 * Forwards to VodBrowser.activate, and a receiver of any other type throws.
 */
internal class PosterActivateReference(private val receiver: Any) : Function1<JSONObject, Unit> {
    override fun invoke(p0: JSONObject) {
        (receiver as VodBrowser).activate(p0)
    }
}
