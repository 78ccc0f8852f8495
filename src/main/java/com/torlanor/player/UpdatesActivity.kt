/*
 * Lets the user check for, download and install an app update from one screen whose single action
 * button moves through the stages. check fetches options off the main thread and stores their
 * "update" object in release. download copies that object, streams the APK into a partial cache
 * file while showing progress, verifies it through UpdateRules and renames it into place. install
 * verifies the saved file again and hands it to the system installer. All background work shares
 * one single-thread worker, and every UI change is posted with runOnUiThread and skipped once the
 * activity is destroyed.
 */
package com.torlanor.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class UpdatesActivity : Activity() {
    /**
     * With one thread, a check, a download and an install verification never overlap and run in
     * the order they were queued.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * The twenty-minute call timeout caps the whole APK transfer, while the read timeout only
     * limits each stall between bytes.
     */
    private val client = OkHttpClient.Builder().proxy(DeviceNetwork.proxy)
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.MINUTES).build()

    private var release = JSONObject()
    private var call: Call? = null
    /**
     * Set on the main thread when a download starts and cleared by the worker, so repeated taps
     * cannot queue a second download.
     */
    private var downloading = false
    /**
     * True only after a downloaded file passed verification and was renamed into file; it makes
     * the button install.
     */
    private var ready = false
    private lateinit var result: TextView
    private lateinit var progress: ProgressBar
    private lateinit var action: Button

    /**
     * Final place of the verified APK; the download writes to a separate .part file first, so this
     * path only receives a file after it passes verification.
     */
    private val file get() = File(cacheDir, "torlanor-update.apk")

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        DeviceUi.preferLandscape(this)
        val content = LinearLayout(this)
        content.orientation = LinearLayout.VERTICAL
        content.setPadding(24, 24, 24, 24)
        content.setBackgroundColor(TvStyle.BG)
        val scroll = ScrollView(this)
        scroll.addView(content)
        setContentView(scroll)

        content.addView(GoldUi.label(this, "Mises à jour · version 1.0", 24f))
        content.addView(GoldUi.button(this, "← Retour") { finish() })
        result = GoldUi.label(this, "Recherche de mise à jour…", 16f)
        content.addView(result)
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        progress.max = 100
        progress.visibility = View.GONE
        content.addView(progress)
        action = GoldUi.button(this, "Vérifier à nouveau") {
            // The same button serves every stage: install when a verified file is ready, download
            // when UpdateRules.newer accepts release, otherwise check again.
            if (ready) install() else if (UpdateRules.newer(release, 10L)) download() else check()
        }
        action.isEnabled = false
        content.addView(action)
        content.addView(GoldUi.label(this,
            "L’installation se lance avec votre accord dans Android et conserve votre connexion et vos réglages.",
            13f
        ))
        check()
    }

    private fun check() {
        action.isEnabled = false
        worker.execute {
            try {
                val root = AppOptions.fetch()
                val value = root.optJSONObject("update") ?: JSONObject()
                runOnUiThread {
                    // The fetch can finish after the user left the screen, so its result is
                    // dropped rather than applied to a destroyed activity's views.
                    if (isDestroyed) return@runOnUiThread
                    release = value
                    ready = false
                    action.isEnabled = true
                    action.text = if (UpdateRules.newer(value, 10L)) "Télécharger la mise à jour" else "Vérifier à nouveau"
                    // Size is shown in whole mebibytes by integer division: 52428800 bytes gives
                    // 50 Mio, and anything under 1048576 bytes shows 0.
                    result.text = if (UpdateRules.newer(value, 10L)) "Version ${value.optString("version_name")} disponible · ${value.optLong("size") / (1024 * 1024)} Mio\n${value.optString("notes")}" else "Votre application est à jour."
                }
            } catch (error: Exception) {
                runOnUiThread {
                    if (isDestroyed) return@runOnUiThread
                    result.text = "Vérification impossible. Vérifiez votre connexion et la mise à jour du panel."
                    action.isEnabled = true
                }
            }
        }
    }

    private fun download() {
        if (downloading) return
        downloading = true
        action.isEnabled = false
        progress.visibility = View.VISIBLE
        // Deep copy through toString, so a later check that replaces release cannot change the
        // hash or size this download uses.
        val snapshot = JSONObject(release.toString())
        worker.execute {
            val partial = File(cacheDir, "torlanor-update.part")
            try {
                val request = Request.Builder().url(BackendClient.endpoint("/updates/apk?sha=${snapshot.getString("sha256")}")).get().build()
                call = client.newCall(request)
                call!!.execute().use { response ->
                    if (!response.isSuccessful) throw Exception("Téléchargement indisponible.")
                    val source = response.body ?: throw Exception("Réponse vide.")
                    val expected = snapshot.getLong("size")
                    source.byteStream().use { input -> partial.outputStream().use { output ->
                        var transferred = 0L
                        // Starts at -1 so the first chunk always posts a progress update, even at
                        // 0 percent.
                        var lastPercent = -1
                        val data = ByteArray(65536)
                        while (true) {
                            val read = input.read(data)
                            if (read < 0) break
                            transferred += read
                            // Stops as soon as the stream exceeds the announced size; this also
                            // keeps the division below from hitting zero, since with size 0 the
                            // first byte read already throws.
                            if (transferred > expected) throw Exception("Taille incorrecte.")
                            output.write(data, 0, read)
                            // For example, 26214400 of 52428800 bytes gives 50; a UI update is
                            // posted only when this whole percentage changes, so a download posts
                            // at most 101 of them.
                            val percent = (transferred * 100 / expected).toInt()
                            if (percent != lastPercent) {
                                lastPercent = percent
                                runOnUiThread {
                                    if (!isDestroyed) {
                                        progress.progress = percent
                                        result.text = "Téléchargement : $percent %"
                                    }
                                }
                            }
                        }
                    } }
                }
                if (!UpdateRules.verified(this, partial, snapshot)) throw Exception("Fichier refusé : version, signature ou intégrité incorrecte.")
                // Removes any earlier APK so the verified partial file can take its name.
                file.delete()
                if (!partial.renameTo(file)) throw Exception("Enregistrement impossible.")
                runOnUiThread { if (!isDestroyed) { ready = true; action.text = "Installer la mise à jour"; result.text = "Téléchargement vérifié. Vous pouvez installer la mise à jour." } }
            } catch (error: Exception) {
                // Reached on every failure, including cancellation and rejected verification, so
                // no partial file stays in the cache.
                partial.delete()
                runOnUiThread {
                    // A cancelled call is reported as a cancellation instead of with the
                    // exception's own message.
                    if (!isDestroyed) result.text = if (activeCancelled()) "Téléchargement annulé." else error.message ?: "Téléchargement interrompu."
                }
            } finally {
                call = null
                // Runs after success and failure alike, so the button is enabled again for another
                // attempt.
                downloading = false
                runOnUiThread { if (!isDestroyed) { action.isEnabled = true; progress.visibility = View.GONE } }
            }
        }
    }

    /**
     * True only while call is set and has been cancelled; once the finally block clears call, it
     * returns false.
     */
    private fun activeCancelled(): Boolean = call?.isCanceled() == true

    private fun install() {
        if (!ready) return
        // From Android 8 the app needs the per-app install permission; without it the user is sent
        // to that setting and must tap Install again after coming back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(this).setTitle("Autoriser la mise à jour").setMessage("Android doit autoriser TORLANOR TV & CINÉMA à installer sa mise à jour. Activez l’autorisation, revenez ici puis touchez Installer.").setPositiveButton("Ouvrir le réglage") { _, _ ->
                try { startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))) } catch (error: Throwable) { result.text = "Ce téléviseur ne propose pas cette autorisation. Installez l’APK depuis votre gestionnaire de fichiers." }
            }.setNegativeButton("Annuler", null).show()
            return
        }
        // Verify the downloaded file again right before handing it to the installer.
        action.isEnabled = false
        worker.execute {
            // Any exception during verification counts as failure, which clears ready so the next
            // tap goes back to the download or check path.
            val valid = try { UpdateRules.verified(this, file, release) } catch (error: Throwable) { false }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                action.isEnabled = true
                if (!valid) {
                    ready = false
                    result.text = "Le fichier ne passe plus la vérification. Téléchargez-le à nouveau."
                } else try {
                    // Hands the APK to the system installer through a content URI under this
                    // package's updates authority and grants read access to that URI.
                    startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://$packageName.updates/update.apk"), "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                } catch (error: Throwable) {
                    result.text = "L’installateur Android n’est pas disponible sur cet appareil."
                }
            }
        }
    }

    override fun onDestroy() {
        // Cancelling the call makes a blocking download fail quickly, and shutdownNow interrupts
        // the worker and drops queued tasks.
        call?.cancel()
        worker.shutdownNow()
        super.onDestroy()
    }
}
