package com.torlanor.player

internal class SettingsMenuAction(private val receiver: Any) : Function1<String, Unit> {
    override fun invoke(p: String) = (this.receiver as MainActivity).settingsAction(p)
}
