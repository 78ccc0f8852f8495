/*
 * Binds a MainActivity, an epoch, an expected token, an account and a revision into a no-argument
 * check. The check returns MainActivity.recoverFavoritesValid for exactly those values.
 */
package com.torlanor.player

internal class RecoverFavoritesRowsValid(private val activity: MainActivity, private val epoch: Int, private val expectedToken: String, private val account: String, private val revision: String) : Function0<Boolean> {
    /**
     * The five values are fixed when the object is built, so each invocation re-checks the
     * activity's current state against the same snapshot.
     */
    override fun invoke(): Boolean = MainActivity.recoverFavoritesValid(activity, epoch, expectedToken, account, revision)
}
