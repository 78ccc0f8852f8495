/*
 * Reads and sets the per-account built-in player engine, and hands external playback off to
 * ExternalPlayers. The engine is stored as engine in the same per-account options file that
 * PlaybackPreferences uses.
 */
package com.torlanor.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context

object PlayerChoice {
    /**
     * A missing value or anything other than exo resolves to vlc.
     */
    fun engine(c: Context, account: String): String = when (c.getSharedPreferences("playback_options_$account", Context.MODE_PRIVATE).getString("engine", "vlc")) {
        "exo" -> "exo"
        else -> "vlc"
    }
    fun label(c: Context, account: String): String = if (engine(c, account) == "exo") "ExoPlayer" else "VLC"
    fun choose(a: Activity, account: String, done: () -> Unit) {
        AlertDialog.Builder(a).setTitle("Lecteur intégré · toutes les catégories")
            .setSingleChoiceItems(arrayOf("VLC intégré", "ExoPlayer intégré"), if (engine(a, account) == "exo") 1 else 0) { d, i ->
                a.getSharedPreferences("playback_options_$account", Context.MODE_PRIVATE).edit().putString("engine", if (i == 1) "exo" else "vlc").apply(); d.dismiss(); done()
            }.setNegativeButton("Fermer", null).show()
    }
    /**
     * Passes its arguments through unchanged, with position 0, the default network identity and
     * no-op callbacks unless given.
     */
    fun external(a: Activity, url: String, title: String, position: Long = 0L, agent: String = NetworkIdentity.DEFAULT, beforeLaunch: () -> Unit = {}, onFailure: () -> Unit = {}) {
        ExternalPlayers.choose(a, url, title, position, agent, beforeLaunch, onFailure)
    }
}
