/*
 * Zero-argument function reference that calls beginAddAccount on the receiver, which is cast to
 * MainActivity when invoked.
 */
package com.torlanor.player

import kotlin.jvm.internal.FunctionReferenceImpl

internal class AccountsMenuAddAccount(receiver: Any) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "beginAddAccount", "beginAddAccount()V", 0), Function0<Unit> {
    override fun invoke() = (this.receiver as MainActivity).beginAddAccount()
}
