package com.torlanor.player

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SettingsMenuAction(receiver: Any) : FunctionReferenceImpl(1, receiver, MainActivity::class.java, "settingsAction", "settingsAction(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(p: String) = (this.receiver as MainActivity).settingsAction(p)
}
