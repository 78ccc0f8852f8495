package com.torlanor.player

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

/**
 * Forwards to VodBrowser.toggle, and throws ClassCastException for any other receiver.
 */
internal class PosterToggleReference(receiver: Any) :
    FunctionReferenceImpl(1, receiver, VodBrowser::class.java, "toggle", "toggle(Lorg/json/JSONObject;)V", 0),
    Function1<JSONObject, Unit> {
    override fun invoke(p0: JSONObject) {
        (receiver as VodBrowser).toggle(p0)
    }
}
