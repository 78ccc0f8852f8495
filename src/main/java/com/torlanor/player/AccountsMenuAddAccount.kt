/*
 * Zero-argument function reference that calls beginAddAccount on the receiver, which is cast to
 * MainActivity when invoked.
 */
package com.torlanor.player

internal class AccountsMenuAddAccount(private val receiver: Any) : Function0<Unit> {
    override fun invoke() = (this.receiver as MainActivity).beginAddAccount()
}
