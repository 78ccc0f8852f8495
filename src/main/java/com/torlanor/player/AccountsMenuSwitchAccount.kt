/*
 * Turns MainActivity.switchAccount into a one-argument function over SavedAccount.
 */
package com.torlanor.player

import kotlin.jvm.internal.FunctionReferenceImpl

internal class AccountsMenuSwitchAccount(receiver: Any) : FunctionReferenceImpl(1, receiver, MainActivity::class.java, "switchAccount", "switchAccount(Lcom/torlanor/player/SavedAccount;)V", 0), Function1<SavedAccount, Unit> {
    /**
     * The receiver is cast on every call, so a receiver that is not a MainActivity fails with
     * ClassCastException.
     */
    override fun invoke(p: SavedAccount) = (this.receiver as MainActivity).switchAccount(p)
}
