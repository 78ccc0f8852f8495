/*
 * Wraps Android system-service lookups: it finds the current network on old and new API levels,
 * gives that network a numeric handle, and fetches a small fixed set of managers by class.
 */
package com.torlanor.player

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodManager

internal object DeviceServices {
    @Suppress("DEPRECATION")
    fun network(manager: ConnectivityManager): Network? = if (Build.VERSION.SDK_INT >= 23) {
        manager.activeNetwork
    } else {
        manager.allNetworks.firstOrNull { manager.getNetworkInfo(it)?.isConnected == true }
    }

    fun networkHandle(manager: ConnectivityManager): Long {
        val network = network(manager) ?: return 0L
        // Returns 0 when there is no network; below API 23 the object's hash code is used, which
        // is not the platform handle.
        return if (Build.VERSION.SDK_INT >= 23) network.networkHandle else network.hashCode().toLong()
    }

    @Suppress("DEPRECATION")
    fun <T> get(c: Context, type: Class<T>): T {
        // Maps the class name to a service constant; any other class throws
        // IllegalArgumentException, and a null service fails at the !! below.
        val service = when (type.name) {
            ConnectivityManager::class.java.name -> Context.CONNECTIVITY_SERVICE
            NotificationManager::class.java.name -> Context.NOTIFICATION_SERVICE
            InputMethodManager::class.java.name -> Context.INPUT_METHOD_SERVICE
            AlarmManager::class.java.name -> Context.ALARM_SERVICE
            AccessibilityManager::class.java.name ->
                Context.ACCESSIBILITY_SERVICE
            else -> throw IllegalArgumentException("Service non pris en charge : ${type.name}")
        }
        return type.cast(c.getSystemService(service))!!
    }
}
