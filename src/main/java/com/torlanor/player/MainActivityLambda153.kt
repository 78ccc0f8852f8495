/*
 * Wraps a MainActivity, an Int and three strings into a one-argument callback that passes each
 * HttpURLConnection, together with those values, to MainActivity.lambda153.
 */
package com.torlanor.player

import java.net.HttpURLConnection

class MainActivityLambda153(@JvmField val activity: MainActivity, @JvmField val number: Int, @JvmField val first: String, @JvmField val second: String, @JvmField val third: String) : Function1<HttpURLConnection?, Unit> {
    override fun invoke(connection: HttpURLConnection?) = MainActivity.lambda153(this.activity, this.number, this.first, this.second, this.third, connection)
}
