package com.torlanor.player

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

/**
 * The receiver is cast to VodBrowser on each call, and any other type throws.
 */
internal class PosterAllowedReference(receiver: Any) :
    FunctionReferenceImpl(1, receiver, VodBrowser::class.java, "allowed", "allowed(Lorg/json/JSONObject;)Z", 0),
    Function1<JSONObject, Boolean> {
    override fun invoke(p0: JSONObject): Boolean {
        return (receiver as VodBrowser).allowed(p0)
    }
}
