/*
 * Holds a MainActivity, five strings, three JSONObjects and a flag. When invoked with a string, it
 * passes all of them to MainActivity.showSearchStep, with the received text last.
 */
package com.torlanor.player

import org.json.JSONObject

class SearchStepReport(@JvmField val activity: MainActivity, @JvmField val term: String, @JvmField val token: String, @JvmField val account: String, @JvmField val request: JSONObject, @JvmField val limits: JSONObject, @JvmField val state: JSONObject, @JvmField val prefix: String, @JvmField val replay: Boolean, @JvmField val suffix: String) : Function1<String, Unit> {
    /**
     * Arguments keep the constructor order, so the flag goes in just before the suffix.
     */
    override fun invoke(text: String) = MainActivity.showSearchStep(activity, term, token, account, request, limits, state, prefix, replay, suffix, text)
}
