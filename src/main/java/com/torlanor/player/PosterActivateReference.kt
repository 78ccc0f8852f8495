/*
 * Lets a VodBrowser's activate action be passed as a plain (JSONObject) -> Unit callback.
 */
package com.torlanor.player

import org.json.JSONObject

/** Forwards to VodBrowser.activate. */
internal class PosterActivateReference(private val receiver: VodBrowser) : Function1<JSONObject, Unit> {
    override fun invoke(item: JSONObject) {
        receiver.activate(item)
    }
}
