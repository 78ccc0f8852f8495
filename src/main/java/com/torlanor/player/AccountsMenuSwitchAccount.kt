/*
 * Turns MainActivity.switchAccount into a one-argument function over SavedAccount.
 */
package com.torlanor.player

internal class AccountsMenuSwitchAccount(private val receiver: MainActivity) : Function1<SavedAccount, Unit> {
    override fun invoke(account: SavedAccount) = receiver.switchAccount(account)
}
