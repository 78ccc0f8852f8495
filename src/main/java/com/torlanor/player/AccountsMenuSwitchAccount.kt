/*
 * Turns MainActivity.switchAccount into a one-argument function over SavedAccount.
 */
package com.torlanor.player

internal class AccountsMenuSwitchAccount(private val receiver: Any) : Function1<SavedAccount, Unit> {
    /**
     * The receiver is cast on every call, so a receiver that is not a MainActivity fails with
     * ClassCastException.
     */
    override fun invoke(p: SavedAccount) = (this.receiver as MainActivity).switchAccount(p)
}
