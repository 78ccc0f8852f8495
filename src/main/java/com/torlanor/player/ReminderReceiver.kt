package com.torlanor.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.torlanor.player.REMIND") return
        ReminderCenter.fire(context, intent.getStringExtra("key") ?: return)
    }
}
