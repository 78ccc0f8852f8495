package com.torlanor.player

internal class SettingsMenuOptions(private val receiver: Any) : Function1<String, List<SettingsOption>> {
    override fun invoke(p: String): List<SettingsOption> = (this.receiver as MainActivity).settingsOptions(p)
}
