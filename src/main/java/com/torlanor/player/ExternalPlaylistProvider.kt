/*
 * Serves read-only M3U playlists that create writes into the app cache under "external-playlists"
 * and exposes as content URIs under the authority packageName + ".playlists". Every read entry
 * point (getType, openFile, query) resolves its URI through file(). That method rejects any URI of
 * the wrong shape and any file older than TTL with FileNotFoundException. Insert, delete and
 * update always throw SecurityException.
 */
package com.torlanor.player

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns

import java.io.File
import java.io.FileNotFoundException
import java.util.UUID

/** Fournit en lecture seule les listes M3U temporaires créées par [create]. */
class ExternalPlaylistProvider : ContentProvider() {
    private fun file(uri: Uri): File {
        val ctx = context ?: throw FileNotFoundException()
        // The path must be one segment of exactly 32 lowercase hex digits plus ".m3u", with no
        // query or fragment. This means lastPathSegment below can only name a file directly inside
        // the playlist directory.
        if (uri.scheme != "content" || uri.authority != ctx.packageName + ".playlists" ||
            !Regex("/[a-f0-9]{32}\\.m3u").matches(uri.path ?: "") ||
            uri.query != null || uri.fragment != null) throw FileNotFoundException()
        val f = File(File(ctx.cacheDir, "external-playlists"), uri.lastPathSegment!!)
        // Expiry is checked on every access, so a file modified 25 hours ago is refused even if
        // create has not deleted it yet.
        if (!f.isFile || System.currentTimeMillis() - f.lastModified() > TTL) throw FileNotFoundException()
        return f
    }

    override fun onCreate(): Boolean = true
    /**
     * The call to file() is only a check: an unknown or expired URI throws instead of reporting a
     * type.
     */
    override fun getType(uri: Uri): String { file(uri); return MIME }
    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only the exact mode "r" passes; "rw", "w" or "rt" throw.
        if (mode != "r") throw SecurityException("Lecture uniquement")
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val f = file(uri)
        // Requested columns other than the two openable ones are dropped. For example, [_data,
        // _size] yields only _size, and a null projection yields both.
        val fields = projection?.filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }?.toTypedArray()
            ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(fields).apply {
            // The display name is a fixed string, not the random file name.
            addRow(fields.map { if (it == OpenableColumns.SIZE) f.length() else "Programme_TORLANOR.m3u" })
        }
    }

    override fun insert(uri: Uri, values: ContentValues?) = throw SecurityException()
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = throw SecurityException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = throw SecurityException()

    companion object {
        const val MIME = "audio/x-mpegurl"
        // 24 hours in milliseconds: 86,400,000.
        private const val TTL = 24L * 60 * 60 * 1000

        fun create(c: Context, contents: String): Uri {
            val dir = File(c.cacheDir, "external-playlists").apply { mkdirs() }
            val now = System.currentTimeMillis()
            // Garde au plus les 19 fichiers les plus récents et supprime les expirés.
            dir.listFiles()?.sortedByDescending { it.lastModified() }?.withIndex()
                ?.forEach { (i, f) -> if (i >= 19 || now - f.lastModified() > TTL) f.delete() }
            // A UUID without its dashes is 32 hex characters, which matches the pattern file()
            // requires.
            val name = "${UUID.randomUUID().toString().replace("-", "")}.m3u"
            File(dir, name).writeText(contents)
            return Uri.Builder().scheme("content").authority("${c.packageName}.playlists")
                .appendPath(name).build()
        }
    }
}
