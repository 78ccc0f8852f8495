/*
 * Lets a VodBrowser's allowed check be passed as a (JSONObject) -> Boolean predicate, the same as
 * HeroAllowedReference.
 */
package com.torlanor.player

import org.json.JSONObject

/** Forwards to VodBrowser.allowed. */
internal class PosterAllowedReference(private val receiver: VodBrowser) : Function1<JSONObject, Boolean> {
    override fun invoke(item: JSONObject): Boolean {
        return receiver.allowed(item)
    }
}
