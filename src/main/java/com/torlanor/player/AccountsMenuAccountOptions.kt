/*
 * Function reference that forwards each SavedAccount to accountOptions on the receiver, which is
 * cast to MainActivity at every call.
 */
package com.torlanor.player

import kotlin.jvm.internal.FunctionReferenceImpl

internal class AccountsMenuAccountOptions(receiver: Any) : FunctionReferenceImpl(1, receiver, MainActivity::class.java, "accountOptions", "accountOptions(Lcom/torlanor/player/SavedAccount;)V", 0), Function1<SavedAccount, Unit> {
    override fun invoke(p: SavedAccount) = (this.receiver as MainActivity).accountOptions(p)
}
