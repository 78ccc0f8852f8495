/*
 * Hands a stream URL to an external video app, or exports it as an M3U file, through Android
 * intents. choose first checks the URL with stream, then shows a dialog listing the known players,
 * a generic chooser and an M3U export. open tries a direct ACTION_VIEW intent for each package of
 * the player. For playlist players it then falls back to an import intent carrying a generated
 * M3U, and otherwise explains in a dialog. Every launch passes through launch, which runs
 * beforeLaunch before startActivity.
 */
package com.torlanor.player

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast

object ExternalPlayers {
    /**
     * packages are alternative package names for one player, tried in list order; playlist allows
     * the M3U import fallback in open when no direct video intent is accepted.
     */
    data class Player(val name: String, val packages: List<String>, val playlist: Boolean = false)

    val players = listOf(
        Player("VLC", listOf("org.videolan.vlc")),
        Player("Kodi", listOf("org.xbmc.kodi")),
        Player("iMPlayer", listOf("com.myiptvonline.implayer", "com.myiptvonline.implayerm"), playlist = true),
        Player("MX Player", listOf("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.pro")),
        Player("Just Player", listOf("com.brouken.player")),
        Player("mpv", listOf("is.xyz.mpv"))
    )

    /**
     * Each control character (U+0000 to U+001F and DEL) becomes a space, so a newline in a title
     * or agent cannot start a new line in the generated M3U; the result is then cut to 250
     * characters.
     */
    private fun clean(value: String) =
        value.replace(Regex("[\\u0000-\\u001f\\u007f]"), " ").take(250)

    fun stream(url: String): Uri {
        if (url.contains(Regex("[\\u0000-\\u0020\\u007f]")))
            throw IllegalArgumentException("Adresse du flux invalide.")
        val uri = Uri.parse(url)
        require(uri.scheme in listOf("http", "https") && !uri.host.isNullOrBlank() && uri.userInfo == null) {
            "Adresse du flux invalide."
        }
        return uri.buildUpon().fragment(null).build()
    }

    /**
     * headers is a flat name/value array; a null pkg leaves the intent open to any matching app.
     */
    fun video(url: String, title: String, position: Long, agent: String, pkg: String? = null): Intent {
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(stream(url), "video/*")
            .putExtra("title", clean(title))
            .putExtra("headers", arrayOf("User-Agent", clean(agent)))
        // VLC receives the position as a Long; any other package gets an Int clamped to
        // 0..Int.MAX_VALUE, so 3_000_000_000 becomes 2_147_483_647 and -5 becomes 0.
        if (pkg == "org.videolan.vlc") intent.putExtra("position", position.coerceAtLeast(0L))
        else intent.putExtra("position", position.coerceIn(0, Int.MAX_VALUE.toLong()).toInt())
        return intent.setPackage(pkg)
    }

    /**
     * Builds a one-entry M3U; position is divided by 1000 with integer division, so 90_500 gives
     * start-time=90, and the start line is left out when position is zero or negative.
     */
    fun playlist(url: String, title: String, position: Long, agent: String): String =
        "#EXTM3U\n#EXTINF:-1," + clean(title) + "\n" +
            (if (position > 0L) "#EXTVLCOPT:start-time=" + position / 1_000L + "\n" else "") +
            "#EXTVLCOPT:http-user-agent=" + clean(agent) + "\n" + stream(url) + "\n"

    /**
     * Counts only resolved activities that are exported and enabled and belong to an enabled
     * application.
     */
    private fun accepts(a: Activity, intent: Intent) =
        a.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).any {
            val info = it.activityInfo
            info != null && info.exported && info.enabled && info.applicationInfo.enabled
        }

    /**
     * Any exception, such as a package that is not present, gives false.
     */
    private fun installed(a: Activity, pkg: String) =
        runCatching { a.packageManager.getApplicationInfo(pkg, 0).enabled }.getOrDefault(false)

    /**
     * One video intent is built per package, and the first one some activity accepts is returned;
     * null when none is accepted.
     */
    fun direct(
        a: Activity,
        player: Player,
        url: String,
        title: String,
        position: Long,
        agent: String
    ): Intent? = player.packages
        .map { video(url, title, position, agent, it) }
        .firstOrNull { accepts(a, it) }

    /**
     * The read grant flag together with clipData gives the target app temporary read access to the
     * content URI.
     */
    private fun importIntent(uri: Uri, pkg: String? = null): Intent =
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, ExternalPlaylistProvider.MIME)
            .setPackage(pkg)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .apply { clipData = ClipData.newRawUri("Programme TORLANOR", uri) }

    fun choose(
        a: Activity,
        url: String,
        title: String,
        position: Long,
        agent: String,
        beforeLaunch: () -> Unit = {},
        onFailure: () -> Unit = {}
    ) {
        // Checking here shows a toast instead of letting stream throw later inside the dialog's
        // click handler.
        if (runCatching { stream(url) }.isFailure) {
            Toast.makeText(a, "Adresse du programme invalide.", Toast.LENGTH_LONG).show()
            return
        }
        // Label positions match players indices; the two extra entries sit at players.size and
        // players.size + 1, which the click handler relies on.
        val labels = players.map { it.name + (if (it.packages.any { p -> installed(a, p) }) "" else " · non installé") } +
            listOf("Autre lecteur installé", "Exporter le programme (M3U)")
        AlertDialog.Builder(a)
            .setTitle("Lecteur externe · TV, Replay, films et séries")
            .setItems(labels.toTypedArray()) { _, which ->
                if (which == players.size) {
                    val intent = video(url, title, position, agent)
                    if (accepts(a, intent)) {
                        val chooser = Intent.createChooser(intent, "Choisir un lecteur installé")
                        launch(a, chooser, beforeLaunch, onFailure)
                    } else unavailable(a, "lecteur vidéo", "Aucun lecteur compatible n'est installé.")
                } else if (which == players.size + 1) {
                    val uri = ExternalPlaylistProvider.create(a, playlist(url, title, position, agent))
                    val intent = Intent(Intent.ACTION_SEND)
                        .setType(ExternalPlaylistProvider.MIME)
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .apply { clipData = ClipData.newRawUri("Programme TORLANOR", uri) }
                    if (accepts(a, intent)) {
                        val chooser = Intent.createChooser(intent, "Enregistrer ou partager le fichier M3U")
                        // Export passes no-op callbacks, so beforeLaunch and onFailure never run
                        // for a share.
                        launch(a, chooser, {}, {})
                    } else unavailable(
                        a,
                        "fichier M3U",
                        "Aucune application ne peut enregistrer ou partager ce fichier sur cet appareil."
                    )
                } else open(a, players[which], url, title, position, agent, beforeLaunch, onFailure)
            }
            .setNegativeButton("Fermer", null)
            .show()
    }

    fun open(
        a: Activity,
        player: Player,
        url: String,
        title: String,
        position: Long,
        agent: String,
        beforeLaunch: () -> Unit = {},
        onFailure: () -> Unit = {}
    ) {
        direct(a, player, url, title, position, agent)?.let {
            launch(a, it, beforeLaunch, onFailure); return
        }
        // Installation is checked separately from intent acceptance, which separates "not
        // installed" from "installed but refuses".
        val installedPackages = player.packages.filter { installed(a, it) }
        if (installedPackages.isEmpty()) {
            unavailable(a, player.name, "Installez " + player.name + ", puis revenez choisir ce lecteur.")
            return
        }
        if (player.playlist) {
            val uri = ExternalPlaylistProvider.create(a, playlist(url, title, position, agent))
            installedPackages.map { importIntent(uri, it) }
                .firstOrNull { accepts(a, it) }?.let {
                    launch(a, it, beforeLaunch, onFailure)
                    Toast.makeText(a, "Validez l'import du programme dans " + player.name + ".", Toast.LENGTH_LONG).show()
                    return
                }
        }
        unavailable(
            a,
            player.name,
            "Cette version de " + player.name + " n'accepte pas l'ouverture de ce programme depuis une autre application. Choisissez un autre lecteur ou exportez le programme en M3U pour l'importer manuellement si votre lecteur le permet."
        )
    }

    private fun launch(
        a: Activity,
        intent: Intent,
        beforeLaunch: () -> Unit,
        onFailure: () -> Unit
    ) {
        // launched is only set after beforeLaunch returns, so onFailure runs only when
        // startActivity fails, not when beforeLaunch itself throws; the toast appears in both
        // cases.
        var launched = false
        try {
            beforeLaunch()
            launched = true
            a.startActivity(intent)
        } catch (e: Throwable) {
            if (launched) onFailure()
            Toast.makeText(a, "Impossible d'ouvrir ce lecteur. La lecture interne reste disponible.", Toast.LENGTH_LONG).show()
        }
    }

    private fun unavailable(a: Activity, name: String, message: String) {
        AlertDialog.Builder(a).setTitle(name).setMessage(message)
            .setPositiveButton("Fermer", null).show()
    }
}
