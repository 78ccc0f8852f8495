package com.torlanor.player

internal class SettingsMenuAction(private val receiver: MainActivity) : Function1<String, Unit> {
    override fun invoke(action: String) = receiver.settingsAction(action)
}
