package com.torlanor.player

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SettingsMenuOptions(receiver: Any) : FunctionReferenceImpl(1, receiver, MainActivity::class.java, "settingsOptions", "settingsOptions(Ljava/lang/String;)Ljava/util/List;", 0), Function1<String, List<SettingsOption>> {
    override fun invoke(p: String): List<SettingsOption> = (this.receiver as MainActivity).settingsOptions(p)
}
