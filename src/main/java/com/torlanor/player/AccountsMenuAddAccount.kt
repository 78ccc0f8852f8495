/*
 * Zero-argument function reference that calls MainActivity.beginAddAccount.
 */
package com.torlanor.player

internal class AccountsMenuAddAccount(private val receiver: MainActivity) : Function0<Unit> {
    override fun invoke() = receiver.beginAddAccount()
}
