/*
 * Holds a MainActivity, five strings, three JSONObjects and a flag. When invoked with a string, it
 * passes all of them to MainActivity.lambda155, with the received text last.
 */
package com.torlanor.player

import org.json.JSONObject

class MainActivityLambda155(@JvmField val activity: MainActivity, @JvmField val first: String, @JvmField val second: String, @JvmField val third: String, @JvmField val firstObject: JSONObject, @JvmField val secondObject: JSONObject, @JvmField val thirdObject: JSONObject, @JvmField val fourth: String, @JvmField val flag: Boolean, @JvmField val fifth: String) : Function1<String, Unit> {
    /**
     * Arguments keep the constructor order, so the flag goes in just before the fifth string.
     */
    override fun invoke(text: String) = MainActivity.lambda155(this.activity, this.first, this.second, this.third, this.firstObject, this.secondObject, this.thirdObject, this.fourth, this.flag, this.fifth, text)
}
