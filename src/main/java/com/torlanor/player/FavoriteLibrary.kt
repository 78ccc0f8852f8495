/*
 * Keeps a per-account set of favorite keys of the form "kind:id" in shared preferences, and a JSON
 * store of movie and series metadata so those favorites can be listed without the catalog. ids and
 * saveIds own the key set. toggle and applySync write that set first and then call remember, which
 * refreshes or prunes metadata; live and replay metadata goes to TvFavoriteCache instead. stored
 * and rows read the set and metadata back together, and rows adds parental and folder filters.
 * syncRecords and applySync convert between local entries and a flat sync payload, and the methods
 * that change state are synchronized on the object.
 */
package com.torlanor.player

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Favoris par compte : la télé en direct et le replay passent par TvFavoriteCache,
 * les films et séries gardent leur fiche dans des préférences propres au compte.
 */
object FavoriteLibrary {
    /**
     * Pairs of kind and section label; the kinds are also the prefixes used in favorite keys,
     * except that replay entries are keyed under "live".
     */
    val sections = listOf("live" to "TV en direct", "replay" to "Replay", "movie" to "Films", "series" to "Séries")
    /**
     * Only these keys are copied from a catalog item into the movie and series store.
     */
    private val fields = listOf("stream_id","series_id","name","container_extension","stream_icon","cover","cover_big","movie_image","plot","description","overview","year","release_year","releasedate","releaseDate","release_date","rating","rating_5based","genre","cast","actors","director","duration","duration_secs","tmdb","tmdb_id","added","last_modified","youtube_trailer","trailer","trailer_url")

    /**
     * A blank account reads the shared legacy set; any other account reads its own set, keyed by a
     * hash of the account. The result is a new set, so callers may mutate it.
     */
    @Synchronized fun ids(context: Context, account: String = ParentalSession.currentAccount()): Set<String> =
        context.getSharedPreferences("torlanor", Context.MODE_PRIVATE).let { prefs: SharedPreferences ->
            if (account.isBlank()) prefs.getStringSet("favorites", emptySet()).orEmpty()
            else {
                val key = "favorites_${CatalogCache.hash(account)}"
                // L'ancien ensemble n'est copié que pour le premier compte ouvert.
                if (!prefs.contains(key) && !prefs.contains("favorites_owner"))
                    // Both values go in one commit, so once favorites_owner exists no other
                    // account copies the legacy set and its own set starts empty. A failed commit
                    // throws instead of returning a set that was never stored.
                    if (!prefs.edit().putStringSet(key, prefs.getStringSet("favorites", emptySet()).orEmpty()).putString("favorites_owner", CatalogCache.hash(account)).commit())
                        throw IOException("Favoris momentanément indisponibles.")
                prefs.getStringSet(key, emptySet()).orEmpty()
            }
        }.toSet()
    // Écriture synchrone : un échec d'enregistrement lève une IOException.
    private fun saveIds(context: Context, account: String, values: Set<String>) {
        // Uses the same key choice as ids, so a blank account writes the legacy set.
        val name = if (account.isBlank()) "favorites" else "favorites_${CatalogCache.hash(account)}"
        if (!context.getSharedPreferences("torlanor", Context.MODE_PRIVATE).edit().putStringSet(name, values).commit())
            throw IOException("Enregistrement du favori impossible.")
    }

    /**
     * Replay shares the "live" prefix, so one channel is a single favorite in both sections;
     * series use series_id and every other kind uses stream_id. For example, replay with stream_id
     * 42 gives "live:42", and a movie lacking the id gives "movie:" with an empty id.
     */
    fun key(kind: String, item: JSONObject): String = "${if (kind == "replay") "live" else kind}:${item.optString(if (kind == "series") "series_id" else "stream_id")}"
    private fun prefs(context: Context, account: String) = context.getSharedPreferences("vod_favorites_${CatalogCache.hash(account)}", Context.MODE_PRIVATE)
    /**
     * A missing or unparsable store yields an empty object, which the next save then replaces.
     */
    private fun vod(context: Context, account: String) = runCatching { JSONObject(prefs(context, account).getString("items", "{}") ?: "{}") }.getOrElse { JSONObject() }

    @Synchronized fun remember(context: Context, account: String, kind: String, items: List<JSONObject>) {
        if (account.isBlank()) return
        val favorites = ids(context, account)
        // TvFavoriteCache keeps live and replay metadata and receives the current favorite set for
        // that.
        if (kind in setOf("live", "replay")) return TvFavoriteCache.remember(context, account, items, favorites)
        if (kind !in setOf("movie", "series")) return
        val store = vod(context, account)
        // Keys are copied to a list before removal so the object is not changed while iterating
        // it; this also drops the entry of a favorite just removed by toggle or applySync.
        store.keys().asSequence().toList().filterNot { it in favorites }.forEach(store::remove)
        items.filter { key(kind, it) in favorites }.forEach { item ->
            val id = key(kind, item); if (!id.substringAfter(':').matches(Regex("[0-9]+"))) return@forEach
            // Fields merge into any existing entry, so a partial item keeps the values stored
            // before.
            val old = store.optJSONObject(id) ?: JSONObject()
            fields.filter { item.has(it) && !item.isNull(it) }.forEach {
                // Long text is cut to 20,000 characters and every other field to 3,000; all values
                // are stored as strings whatever their JSON type.
                old.put(it, item.optString(it).take(if (it in setOf("plot", "description", "overview", "cast", "actors")) 20_000 else 3_000))
            }
            // Une liste de catégories vide ne remplace pas celle déjà enregistrée.
            val categories = ContentAccess.ids(item).toList()
            // A new entry gets an array even when it is empty, so category_ids is present after
            // the first save.
            if (categories.isNotEmpty() || !old.has("category_ids"))
                old.put("category_ids", JSONArray(categories))
            store.put(id, old)
        }
        // apply writes asynchronously and reports no failure, unlike saveIds.
        prefs(context, account).edit().putString("items", store.toString()).apply()
    }

    @Synchronized fun toggle(context: Context, account: String, kind: String, item: JSONObject): Boolean {
        val favorites = ids(context, account).toMutableSet()
        val id = key(kind, item)
        // Calling again with the same item removes it; the return value tells which of the two
        // happened.
        val added = favorites.add(id); if (!added) favorites.remove(id)
        // La métadonnée locale n'est écrite qu'après la sauvegarde de l'index.
        // Un échec de stockage n'écrit donc aucune métadonnée.
        saveIds(context, account, favorites)
        // On removal this prunes the entry; on addition it stores the item's metadata.
        remember(context, account, kind, listOf(item))
        return added
    }

    /**
     * Movie and series entries must carry the kind's prefix and still be favorites, so stale
     * entries stay hidden even before remember prunes them; other kinds give an empty list.
     */
    fun stored(context: Context, account: String, kind: String): List<JSONObject> {
        val favorites = ids(context, account)
        if (kind in setOf("live", "replay")) return TvFavoriteCache.rows(context, account, favorites)
        val store = vod(context, account)
        return store.keys().asSequence().filter { it.startsWith("$kind:") && it in favorites }.mapNotNull(store::optJSONObject).toList()
    }

    /**
     * Drops items blocked by ContentAccess, items in a hidden folder, and items without categories
     * while any folder of the kind is hidden. For replay, it also drops channels that have neither
     * tv_archive equal to 1 nor a positive archive duration.
     */
    fun rows(context: Context, account: String, kind: String): List<JSONObject> = stored(context, account, kind).filter { item ->
        val categories = ContentAccess.ids(item); !ContentAccess.blocked(context, kind, item) && categories.none { FolderPreferences.isHidden(context, account, kind, it) } && !(categories.isEmpty() && FolderPreferences.anyHidden(context, account, kind)) && !(kind == "replay" && item.optInt("tv_archive") != 1 && item.optInt("tv_archive_duration") <= 0)
    }

    fun syncRecords(context: Context, account: String): JSONObject {
        val payload = JSONObject()
        // Each favorite key becomes one payload entry under that same key; replay favorites appear
        // with kind "live" because they share its prefix.
        ids(context, account).forEach { id ->
            val kind = id.substringBefore(':')
            val external = id.substringAfter(':')
            // A favorite without stored metadata is still sent, with empty strings, extension
            // "mp4" and archive 0.
            val item = stored(context, account, kind).firstOrNull { key(kind, it) == id } ?: JSONObject()
            // The image is stream_icon, falling back to cover only when stream_icon is absent.
            payload.put(id, JSONObject()
                .put("id", external).put("kind", kind).put("name", item.optString("name"))
                .put("image", item.optString("stream_icon", item.optString("cover")))
                .put("categories", JSONArray(ContentAccess.ids(item).toList()))
                .put("year", item.optString("year")).put("cast", item.optString("cast"))
                .put("genre", item.optString("genre")).put("plot", item.optString("plot"))
                .put("extension", item.optString("container_extension", "mp4"))
                .put("archive", item.optInt("tv_archive_duration")))
        }
        return payload
    }

    /**
     * A null value removes the key and any other value adds it. The set is saved before metadata
     * is written, so a storage failure throws and changes nothing else.
     */
    @Synchronized fun applySync(context: Context, account: String, key: String, value: JSONObject?) {
        val favorites = ids(context, account).toMutableSet()
        if (value == null) favorites.remove(key) else favorites.add(key)
        saveIds(context, account, favorites)
        value?.let {
            val kind = key.substringBefore(':')
            // Rebuilds a catalog-shaped item from the payload, mapping its fields back to the keys
            // syncRecords read them from, so remember can store it.
            remember(context, account, kind, listOf(JSONObject()
                .put(if (kind == "series") "series_id" else "stream_id", key.substringAfter(':'))
                .put("name", it.optString("name")).put("stream_icon", it.optString("image"))
                .put("cover", it.optString("image")).put("container_extension", it.optString("extension", "mp4"))
                .put("category_ids", it.optJSONArray("categories") ?: JSONArray())
                .put("year", it.optString("year")).put("cast", it.optString("cast"))
                .put("genre", it.optString("genre")).put("plot", it.optString("plot"))
                .put("tv_archive_duration", it.optInt("archive"))))
        }
    }

    /**
     * Returns the favorite ids of this kind that have no stored metadata. For example, with
     * movie:7 and movie:9 as favorites and only 7 stored, the result is {"9"}.
     */
    fun missing(context: Context, account: String, kind: String): Set<String> {
        val prefix = "${if (kind == "replay") "live" else kind}:"
        val wanted = ids(context, account).filter { it.startsWith(prefix) }.map { it.substringAfter(':') }.toSet()
        return wanted - stored(context, account, kind).map { it.optString(if (kind == "series") "series_id" else "stream_id") }.toSet()
    }
}
