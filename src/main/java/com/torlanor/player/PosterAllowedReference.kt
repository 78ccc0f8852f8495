package com.torlanor.player

import org.json.JSONObject

/**
 * The receiver is cast to VodBrowser on each call, and any other type throws.
 */
internal class PosterAllowedReference(private val receiver: Any) : Function1<JSONObject, Boolean> {
    override fun invoke(p0: JSONObject): Boolean {
        return (receiver as VodBrowser).allowed(p0)
    }
}
