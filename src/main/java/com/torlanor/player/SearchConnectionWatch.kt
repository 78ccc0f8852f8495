/*
 * Holds the same kind of five values and, when invoked with an HttpURLConnection, forwards them
 * with the connection to MainActivity.keepSearchConnection.
 */
package com.torlanor.player

import java.net.HttpURLConnection

class SearchConnectionWatch(@JvmField val activity: MainActivity, @JvmField val generation: Int, @JvmField val token: String, @JvmField val account: String, @JvmField val term: String) : Function1<HttpURLConnection?, Unit> {
    override fun invoke(connection: HttpURLConnection?) = MainActivity.keepSearchConnection(activity, generation, token, account, term, connection)
}
