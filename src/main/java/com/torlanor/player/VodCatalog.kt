package com.torlanor.player

import android.content.Context
import java.io.Closeable
import java.io.File
import java.io.Reader
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * The films and séries catalogue kept on the device: each list is fetched once, grouped by
 * CatalogVariants and spooled to a file of JSON lines per scope, then served from it.
 */
internal object VodCatalog {
    class Rows(
        private val context: Context,
        private val account: String,
        private val kind: String,
        private val items: List<JSONObject>,
    ) : List<JSONObject> by items, Closeable {
        private val positions by lazy { items.withIndex().associate { (index, item) -> VodPresentation.id(kind, item) to index } }
        @Volatile var closed = false; private set

        override fun close() { closed = true }

        /** What VodPresentation.filter gives, checked against valid() as it goes. */
        fun filtered(query: String, order: Int, valid: () -> Boolean): List<JSONObject> {
            val wanted = VodFilters.normalize(query)
            val kept = items.filter {
                if (!valid()) throw CancellationException()
                VodPresentation.allowed(context, account, kind, it) &&
                    (query.isBlank() || VodFilters.normalize(it.optString("name")).contains(wanted))
            }
            return Rows(context, account, kind, VodSort.sort(kept, order))
        }

        fun favorites(ids: Set<String>): List<JSONObject> =
            items.filter { "$kind:${VodPresentation.id(kind, it)}" in ids && VodPresentation.allowed(context, account, kind, it) }

        fun indexOfId(id: String): Int = positions[id] ?: -1
    }

    /** What the account may see of a kind: nothing when blocked, and never the excluded folders. */
    class Policy(val blocked: Boolean, val known: Boolean, val excluded: Set<String>) {
        companion object {
            fun read(context: Context, account: String, kind: String): Policy {
                val locked = !ParentalSession.allowed(account)
                val hidden = context.getSharedPreferences("folders_$account", Context.MODE_PRIVATE)
                    .getStringSet("hidden_$kind", emptySet()).orEmpty()
                val protected = if (locked && ParentalControl.enabled(context, account)) ParentalControl.folderIds(context, account, kind) else emptySet()
                return Policy(
                    !AppEdition.allows(kind) || locked && ParentalControl.protect(context, account, kind),
                    hidden.isNotEmpty() || protected.isNotEmpty(),
                    hidden + protected,
                )
            }
        }
    }

    private fun spool(context: Context, kind: String, body: JSONObject) =
        File(context.cacheDir, "vod/${CatalogCache.hash(CatalogCache.scope())}/${CatalogCache.hash("$kind|$body")}.jsonl")

    /** The whole list, from the spool unless refresh is asked; revalidate runs when the spool served it. */
    private fun rows(
        context: Context,
        kind: String,
        body: JSONObject,
        refresh: Boolean,
        valid: () -> Boolean,
        preview: VodDownloadPreview?,
        revalidate: (() -> Unit)?,
        fetch: ((Reader) -> Unit) -> Unit,
    ): List<JSONObject> {
        val file = spool(context, kind, body)
        // A folder's copy older than the whole list's is stale: « Actualiser » refreshes the whole list.
        val whole = spool(context, kind, JSONObject().put("action", body.optString("action")))
        if (!refresh && file.isFile && file.lastModified() >= whole.lastModified()) {
            val cached = runCatching { file.readLines().map(::JSONObject) }.getOrNull()
            if (cached != null) { revalidate?.invoke(); return cached }
        }
        var raw = ""
        fetch { reader -> raw = reader.readText() }
        if (!valid()) throw CancellationException()
        val grouped = JSONArray(CatalogVariants.present(context, body, raw))
        val part = File(file.path + ".part").apply { parentFile?.mkdirs() }
        val items = mutableListOf<JSONObject>()
        part.bufferedWriter().use { writer ->
            for (index in 0 until grouped.length()) {
                if (!valid()) throw CancellationException()
                val item = grouped.optJSONObject(index) ?: continue
                if (!VodPresentation.id(kind, item).matches(Regex("[0-9]+"))) continue
                body.optString("category_id").takeIf { it.isNotBlank() }?.let { ContentAccess.withFolder(item, it) }
                items += item
                writer.write(item.toString()); writer.newLine()
                preview?.received(item, part) { writer.flush() }
            }
        }
        part.renameTo(file)
        preview?.finish()
        return items
    }

    fun load(
        context: Context,
        kind: String,
        body: JSONObject,
        refresh: Boolean,
        valid: () -> Boolean,
        search: String = "",
        observer: VodDownloadObserver? = null,
        revalidate: (() -> Unit)? = null,
        fetch: ((Reader) -> Unit) -> Unit,
    ): Rows {
        val account = ParentalSession.currentAccount()
        val preview = observer?.let { VodDownloadPreview(context, account, kind, it) }
        val items = rows(context, kind, body, refresh, valid, preview, revalidate, fetch)
        val wanted = VodFilters.normalize(search)
        return Rows(context, account, kind, if (search.isBlank()) items else items.filter { VodFilters.normalize(it.optString("name")).contains(wanted) })
    }

    /** The titles matching the actor, year and title of the criteria, at most criteria.limit. */
    fun search(
        context: Context,
        kind: String,
        body: JSONObject,
        refresh: Boolean,
        valid: () -> Boolean,
        criteria: VodSearchCriteria,
        observer: VodDownloadObserver?,
        revalidate: (() -> Unit)?,
        fetch: ((Reader) -> Unit) -> Unit,
    ): Rows {
        val account = ParentalSession.currentAccount()
        val title = VodFilters.normalize(criteria.title)
        val preview = observer?.let { VodDownloadPreview(context, account, kind, it) }
        val found = rows(context, kind, body, refresh, valid, preview, revalidate, fetch).filter { item ->
            if (!valid()) throw CancellationException()
            val id = VodPresentation.id(kind, item)
            val year = VodSearchKeys.year(item)
            val credit = criteria.credits.firstOrNull { it.year == year && it.title == VodSearchKeys.title(kind, item.optString("name")) }
            (title.isBlank() || VodFilters.normalize(item.optString("name")).contains(title)) &&
                (criteria.actor.isBlank() || id in criteria.actorIds || credit != null || ActorNames.matches(ActorNames.display(item), criteria.actor)) &&
                (criteria.year.isBlank() || year == criteria.year || id in criteria.yearIds || credit?.year == criteria.year) &&
                VodPresentation.allowed(context, account, kind, item)
        }.take(criteria.limit)
        return Rows(context, account, kind, found)
    }
}
