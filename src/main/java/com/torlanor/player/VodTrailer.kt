/*
 * Turns trailer strings found in VOD JSON into a Link and launches it. The from function scans a
 * fixed list of field names across nested metadata objects and then the source object, and hands
 * each string to parse; the first string that parses wins. parse rejects malformed or non-http(s)
 * values and rewrites every recognised YouTube form to one canonical watch URL. It marks any other
 * URL as playable video according to its path extension. open then sends video links to
 * PlayerActivity and everything else to a browsable VIEW intent.
 */
package com.torlanor.player

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import java.net.URI
import java.util.Locale

import org.json.JSONObject

/** Strict trailer parsing from VOD metadata: YouTube links are normalised, other http(s) links are kept as-is. */
object VodTrailer {
    /**
     * video is true only for non-YouTube URLs whose path ends in a known media extension, and it
     * decides whether open plays the link in-app or hands it to another app.
     */
    data class Link(val url: String, val video: Boolean)

    /**
     * For each JSON object the keys are tried in this order, so an earlier key beats a later one.
     */
    private val fields = listOf(
        "youtube_trailer",
        "yt_trailer",
        "youtube_trailer_url",
        "trailer_url",
        "trailer",
    )
    /**
     * Used both to accept a bare ID such as "abcdefghijk" and to validate IDs taken from URLs.
     */
    private val youtubeId = Regex("""[A-Za-z0-9_-]{11}""")
    private val youtubeHosts = setOf(
        "youtube.com",
        "www.youtube.com",
        "m.youtube.com",
        "music.youtube.com",
        "youtube-nocookie.com",
        "www.youtube-nocookie.com",
    )
    private val shortHosts = setOf("youtu.be", "www.youtu.be")
    private val videoExtensions = setOf(
        "mp4", "m4v", "webm", "mkv", "mov", "avi", "ts", "m3u8", "mpd", "mpeg", "mpg",
    )

    /**
     * The objects are searched as info, movie_data, metadata, then source, and missing nested
     * objects are dropped. Non-string values are skipped, and null is returned when nothing
     * parses.
     */
    fun from(source: JSONObject, metadata: JSONObject = JSONObject()): Link? =
        listOfNotNull(metadata.optJSONObject("info"), metadata.optJSONObject("movie_data"), metadata, source)
            .flatMap { json -> fields.mapNotNull { key -> (json.opt(key) as? String)?.let(::parse) } }
            .firstOrNull()

    fun parse(raw: String): Link? {
        var candidate = raw.trim()
        // Embedded whitespace or control characters and anything over 8192 characters are refused
        // before URI parsing.
        if (candidate.isEmpty() || candidate.length > 8192 || candidate.any { it.isWhitespace() || it.isISOControl() }) return null
        youtubeId.matchEntire(candidate)?.let { return youtube(it.value) }
        if (candidate.startsWith("//")) {
            candidate = "https:$candidate"
        } else if ((youtubeHosts + shortHosts).any { candidate.startsWith("$it/", ignoreCase = true) }) {
            candidate = "https://$candidate"
        }
        val uri = try {
            URI(candidate)
        } catch (_: Exception) {
            return null
        }
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        // Only http or https with a host and no user-info is accepted, with either no port (-1) or
        // an explicit port from 1 to 65535.
        if (scheme !in setOf("http", "https") || uri.host.isNullOrBlank() || uri.rawUserInfo != null || uri.port !in -1..65535 || uri.port == 0) return null
        val host = uri.host.lowercase(Locale.ROOT)
        val segments = uri.path.orEmpty().split('/').filter { it.isNotEmpty() }
        if (host in youtubeHosts || host in shortHosts) {
            // For youtu.be/abcdefghijk the ID is the only segment, shorts, embed, v and live take
            // the second segment, and watch reads the v query parameter. Any other shape or an
            // invalid ID yields null and never falls back to the raw URL.
            val youtubeIdValue = when {
                host in shortHosts -> segments.singleOrNull()
                segments.firstOrNull() in setOf("shorts", "embed", "v", "live") -> segments.getOrNull(1)
                segments.firstOrNull() == "watch" -> Uri.parse(candidate).getQueryParameter("v")
                else -> null
            }
            return youtubeIdValue?.takeIf { youtubeId.matches(it) }?.let(::youtube)
        }
        // "/a/trailer.MP4" gives "mp4", so video is true, while "/a.b/trailer" gives "b/trailer",
        // which is not matched.
        val extension = uri.path.orEmpty().substringAfterLast('.', "").lowercase(Locale.ROOT)
        return Link(uri.toASCIIString(), extension in videoExtensions)
    }

    private fun youtube(id: String) = Link("https://www.youtube.com/watch?v=$id", false)

    fun open(activity: Activity, link: Link, title: String) {
        val intent = if (link.video) {
            Intent(activity, PlayerActivity::class.java)
                .putExtra("url", link.url)
                .putExtra("title", "Bande-annonce · $title")
                .putExtra("userAgent", NetworkIdentity.effective(BackendClient.userAgent))
                .putExtra("streamKind", "trailer")
                .putExtra("accountScope", ParentalSession.currentAccount())
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link.url)).addCategory(Intent.CATEGORY_BROWSABLE)
        }
        // A failure to launch is shown as a Toast instead of propagating to the caller.
        try {
            activity.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activity, "Aucune application disponible pour ouvrir cette bande-annonce.", Toast.LENGTH_LONG).show()
        } catch (_: SecurityException) {
            Toast.makeText(activity, "Cette bande-annonce ne peut pas être ouverte sur cet appareil.", Toast.LENGTH_LONG).show()
        }
    }
}
