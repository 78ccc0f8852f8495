package com.torlanor.player

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context
import android.security.keystore.KeyGenParameterSpec

/**
 * Each wrapper calls a constructor from a newer API level. KeyGenParameterSpec needs 23, and the
 * notification types need 26, so callers check SDK_INT first.
 */
object NewerApi {
    @JvmStatic fun notificationBuilder(context: Context, channelId: String): Notification.Builder = Notification.Builder(context, channelId)
    @JvmStatic fun notificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel = NotificationChannel(id, name, importance)
    @JvmStatic fun keyGenParameterSpec(keystoreAlias: String, purposes: Int): KeyGenParameterSpec.Builder = KeyGenParameterSpec.Builder(keystoreAlias, purposes)
    @JvmStatic fun tooltip(tile: HomeTile, value: CharSequence): Unit = tile.setTooltipText(value)
}
