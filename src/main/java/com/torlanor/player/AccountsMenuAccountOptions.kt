/*
 * Function reference that forwards each SavedAccount to accountOptions on the receiver, which is
 * cast to MainActivity at every call.
 */
package com.torlanor.player

internal class AccountsMenuAccountOptions(private val receiver: Any) : Function1<SavedAccount, Unit> {
    override fun invoke(p: SavedAccount) = (this.receiver as MainActivity).accountOptions(p)
}
