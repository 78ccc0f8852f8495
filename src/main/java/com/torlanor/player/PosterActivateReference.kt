package com.torlanor.player

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

/**
 * Forwards to VodBrowser.activate, and a receiver of any other type throws.
 */
internal class PosterActivateReference(receiver: Any) :
    FunctionReferenceImpl(1, receiver, VodBrowser::class.java, "activate", "activate(Lorg/json/JSONObject;)V", 0),
    Function1<JSONObject, Unit> {
    override fun invoke(p0: JSONObject) {
        (receiver as VodBrowser).activate(p0)
    }
}
