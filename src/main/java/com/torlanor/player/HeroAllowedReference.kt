package com.torlanor.player

import org.json.JSONObject

/**
 * The receiver must be a VodBrowser, or invoke throws ClassCastException.
 */
internal class HeroAllowedReference(private val receiver: Any) : Function1<JSONObject, Boolean> {
    override fun invoke(p0: JSONObject): Boolean {
        return (receiver as VodBrowser).allowed(p0)
    }
}
