package com.torlanor.player

data class SettingsOption(val id: String, val title: String, val description: String)
