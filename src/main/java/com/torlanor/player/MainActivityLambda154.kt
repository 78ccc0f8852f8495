/*
 * Holds the same kind of five values and, when invoked with an HttpURLConnection, forwards them
 * with the connection to MainActivity.lambda154.
 */
package com.torlanor.player

import java.net.HttpURLConnection

class MainActivityLambda154(@JvmField val activity: MainActivity, @JvmField val number: Int, @JvmField val first: String, @JvmField val second: String, @JvmField val third: String) : Function1<HttpURLConnection?, Unit> {
    override fun invoke(connection: HttpURLConnection?) = MainActivity.lambda154(this.activity, this.number, this.first, this.second, this.third, connection)
}
