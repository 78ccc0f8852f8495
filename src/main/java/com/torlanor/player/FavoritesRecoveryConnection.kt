/*
 * Wraps a MainActivity, an Int and three strings into a one-argument callback that passes each
 * HttpURLConnection, together with those values, to MainActivity.keepFavoritesConnection.
 */
package com.torlanor.player

import java.net.HttpURLConnection

class FavoritesRecoveryConnection(@JvmField val activity: MainActivity, @JvmField val epoch: Int, @JvmField val token: String, @JvmField val account: String, @JvmField val revision: String) : Function1<HttpURLConnection?, Unit> {
    override fun invoke(connection: HttpURLConnection?) = MainActivity.keepFavoritesConnection(activity, epoch, token, account, revision, connection)
}
