package com.torlanor.player

internal class SettingsMenuOptions(private val receiver: MainActivity) : Function1<String, List<SettingsOption>> {
    override fun invoke(category: String): List<SettingsOption> = receiver.settingsOptions(category)
}
