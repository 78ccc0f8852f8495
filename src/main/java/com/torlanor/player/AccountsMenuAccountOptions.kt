/*
 * Function reference that forwards each SavedAccount to MainActivity.accountOptions.
 */
package com.torlanor.player

internal class AccountsMenuAccountOptions(private val receiver: MainActivity) : Function1<SavedAccount, Unit> {
    override fun invoke(account: SavedAccount) = receiver.accountOptions(account)
}
