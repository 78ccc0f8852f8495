/*
 * Stores a per-account compatibility flag and offers a dialog to toggle it; choosing the second
 * item stores true, then changed is called.
 */
package com.torlanor.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context

object PlaybackMode {
    private fun prefs(c: Context) = c.getSharedPreferences("playback_modes", Context.MODE_PRIVATE)

    fun compatibility(c: Context, account: String): Boolean = prefs(c).getBoolean(account, false)

    fun choose(a: Activity, account: String, changed: () -> Unit) {
        AlertDialog.Builder(a).setTitle("Mode de lecture")
            .setSingleChoiceItems(arrayOf("Standard · décodage matériel", "Compatibilité · décodage logiciel, tampon renforcé"), if (compatibility(a, account)) 1 else 0) { d, choice ->
                prefs(a).edit().putBoolean(account, choice == 1).apply()
                d.dismiss()
                changed()
            }.setNegativeButton("Fermer", null).show()
    }
}
