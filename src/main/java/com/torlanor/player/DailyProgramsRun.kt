/*
 * Builds one day's TV listings for an account: it reads live categories and streams from the
 * backend, keeps French and Belgian categories, turns them into channels, then reuses a cached
 * guide or fetches one for each channel and publishes snapshots as it goes. load() runs on the
 * caller's thread, while a two-thread pool fetches per-category stream lists and then per-channel
 * guides. Every backend request goes through call(), which registers its connection so cancel() or
 * the watchdog can disconnect it. Cancellation is cooperative: check() throws once cancel() has
 * run or valid() turns false.
 */
package com.torlanor.player

import android.content.Context
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.io.IOException
import java.net.HttpURLConnection
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * groups is written by catalog() and later read by load() for every snapshot. connections is a
 * concurrent set because pool threads add to it while cancel() empties it. The cache key combines
 * the account, server id and revision.
 */
internal class DailyProgramsRun(private val context: Context, private val account: String, private val day: LocalDate, private val request: (String, JSONObject, (HttpURLConnection?) -> Unit) -> String, private val valid: () -> Boolean, private val publish: (ProgramsSnapshot) -> Unit, private val force: Boolean = false, private val cache: ProgramGuideCache = ProgramGuideCache(context.cacheDir, "$account|${BackendClient.serverId}|${BackendClient.revision}")) {private val cancelled = AtomicBoolean(false); private val pool: ExecutorService = Executors.newFixedThreadPool(2); private val watchdog: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(); private val connections = Collections.newSetFromMap(ConcurrentHashMap<HttpURLConnection, Boolean>()); private var groups = emptyList<JSONObject>(); private var catalogWarning = ""; private data class Result(val channel: ProgramChannel, val guide: ProgramGuide?, val unavailable: Boolean, val stale: Boolean); private fun active() = !cancelled.get() && valid(); private fun check() { if (!active()) throw CancellationException() }
// Runs a backend request that a 45 s watchdog or cancel() can abort by disconnecting the registered connection
private fun call(path: String, body: JSONObject): String { check(); val active = AtomicReference<HttpURLConnection?>(); val expired = AtomicBoolean(false); val timeout = watchdog.schedule({ expired.set(true); active.get()?.disconnect() }, 45, TimeUnit.SECONDS); try {
// The callback gets a connection when one opens and null when it finishes. A connection registered
// after cancel() or after expiry disconnects itself, so cancel() cannot miss it. If the watchdog
// fired, any returned body is discarded as a timeout.
return request(path, body) { connection -> if (connection != null) { active.set(connection); connections.add(connection); if (!active() || expired.get()) { connections.remove(connection); connection.disconnect(); throw CancellationException() } } else active.getAndSet(null)?.let(connections::remove) }.also { check(); if (expired.get()) throw IOException("Délai de chargement dépassé.") } } finally { timeout.cancel(false); active.getAndSet(null)?.let(connections::remove) } }
/**
 * Entries that are not JSON objects are dropped.
 */
private fun array(raw: String) = JSONArray(raw).let { items -> List(items.length()) { items.optJSONObject(it) }.filterNotNull() }
/**
 * A stream passes only if it is not blocked and none of its folder ids is hidden.
 */
private fun allowed(item: JSONObject) = !ContentAccess.blocked(context, "live", item) && ContentAccess.ids(item).none { FolderPreferences.isHidden(context, account, "live", it) }
/**
 * A failure on the category list is not caught here and reaches load()'s catch. A failure on the
 * full stream list only adds a warning, but check() in the catch rethrows cancellation so it is
 * never counted as one.
 */
private fun catalog(): List<ProgramChannel> { groups = array(call("/api/catalog", JSONObject().put("action", "get_live_categories").put("_refresh", force))).filterNot { FolderPreferences.isHidden(context, account, "live", it.optString("category_id")) || ContentAccess.blocked(context, "live", it) }; val streams = LinkedHashMap<String, JSONObject>(); var warnings = 0; try { array(call("/api/catalog", JSONObject().put("action", "get_live_streams").put("_refresh", force))).forEach { streams[it.optString("stream_id")] = it } } catch (_: Exception) { check(); warnings++ }
// A non-blank override for the category id wins over the country guessed from the name. For
// example, an override "BE" keeps a category whose name maps elsewhere.
val overrides = ProgramRules.overrides(context, account); val selected = groups.filter { (overrides.optString(it.optString("category_id")).ifBlank { ProgramRules.country(it.optString("category_name")) }) in setOf("FR", "BE") }
val service = ExecutorCompletionService<Pair<String, List<JSONObject>>>(pool); selected.forEach { category -> service.submit(Callable { val id = category.optString("category_id"); id to array(call("/api/catalog", JSONObject().put("action", "get_live_streams").put("category_id", id).put("_refresh", force))) }) }
// An item joins only if it has no folder ids or lists this folder. When the stream is already
// known, the two category_ids lists are merged: a stream seen under folders 3 and 7 keeps both.
repeat(selected.size) { check(); runCatching { val (folder, items) = service.take().get(); items.forEach { item -> val ids = ContentAccess.ids(item); if (ids.isEmpty() || folder in ids) { val stream = item.optString("stream_id"); val existing = streams[stream]; ContentAccess.withFolder(item, folder); existing?.let { item.put("category_ids", JSONArray((ContentAccess.ids(item) + ContentAccess.ids(it)).distinct())) }; streams[stream] = item } } }.onFailure { check(); warnings++ } }
if (warnings > 0) catalogWarning = "$warnings listes de chaînes indisponibles · couverture partielle"
return ProgramRules.channels(context, account, groups, streams.values.toList()) }
/**
 * A cached guide counts only if its stream is still an allowed variant. Empty guides expire after
 * 90 s, others after 15 min. A 10-minute-old guide with slots is reused, and a 2-minute-old empty
 * one is too. force skips the cache.
 */
private fun guide(channel: ProgramChannel): Result { check(); val available = channel.variants.filter(::allowed); if (available.isEmpty()) return Result(channel, null, true, false); val cached = cache.get(channel.key)?.takeIf { value -> available.any { it.optString("stream_id") == value.channelId } }; val ttl = if (cached?.slots?.isEmpty() == true) 90_000L else 900_000L; if (!force && cached != null && System.currentTimeMillis() - cached.at < ttl) return Result(channel, cached, cached.slots.isEmpty(), false)
// Variants are tried in order. The first non-empty guide is cached and returned. Errors or missing
// events move on to the next variant.
available.forEach { stream -> check(); if (allowed(stream)) runCatching { val raw = call("/api/guide", JSONObject().put("stream_id", stream.optString("stream_id"))); val events = JSONObject(raw).optJSONArray("events") ?: return@runCatching; val slots = ProgramRules.slots(events, stream.optString("name")); if (slots.isNotEmpty()) return Result(channel, ProgramGuide(stream.optString("stream_id"), slots, System.currentTimeMillis()).also { check(); cache.put(channel.key, it) }, false, false) }.onFailure { check() } }
// After every variant fails, an empty guide is cached only when nothing was cached, so retries
// wait 90 s. A previous guide with slots is returned marked stale.
if (cached == null) { check(); cache.put(channel.key, ProgramGuide(available.first().optString("stream_id"), emptyList(), System.currentTimeMillis())) }; return Result(channel, cached, true, cached?.slots?.isNotEmpty() == true) }
fun load() { val rows = mutableListOf<DailyProgram>(); var done = 0; var total = 0; var unavailable = 0; var stale = 0; var withPrograms = 0; var lastPublish = 0L; try { publish(ProgramsSnapshot()); val channels = catalog(); check(); total = channels.size; if (channels.isEmpty()) { publish(ProgramsSnapshot(error = "Aucune chaîne française ou belge identifiée. Vérifiez les groupes sélectionnés.", groups = groups, loading = false)); return }
// At most two guide tasks are queued at first. Each completion in the loop submits one more, so
// two stay in flight.
val completion = ExecutorCompletionService<Result>(pool); var cursor = 0; val initial = minOf(2, channels.size); repeat(initial) { val next = channels[cursor++]; completion.submit(Callable { guide(next) }) }; val (start, end) = ProgramRules.bounds(day)
// Only slots that overlap the day's bounds are kept, for example a 23:30–00:30 slot at the day's
// start. A guide whose stream matches no variant is skipped.
while (done < total) { check(); val result = completion.take().get(); done++; if (result.unavailable) unavailable++; if (result.stale) stale++; result.guide?.let { saved -> val variant = result.channel.variants.firstOrNull { it.optString("stream_id") == saved.channelId } ?: return@let; val daySlots = saved.slots.filter { it.start < end && it.end > start }; if (daySlots.isNotEmpty()) withPrograms++; rows += daySlots.map { DailyProgram(variant, result.channel.country, it) } }; if (cursor < total) { val next = channels[cursor++]; completion.submit(Callable { guide(next) }) }
// Snapshots are throttled to one every 300 ms, plus a final one. Any exception, cancellation
// included, ends here. The finally shuts both executors down, so each instance loads only once.
val now = System.currentTimeMillis(); if (now - lastPublish > 300 || done == total) { check(); publish(ProgramsSnapshot(rows.toList(), done, total, unavailable, stale, withPrograms, done < total, catalogWarning, groups)); lastPublish = now } } } catch (_: Exception) { if (active()) publish(ProgramsSnapshot(rows.toList(), done, total, unavailable, stale, withPrograms, false, "Chargement interrompu · utilisez Actualiser pour compléter les programmes.", groups)) } finally { pool.shutdownNow(); watchdog.shutdownNow() } }
/**
 * The flag is set before disconnecting, so connections registered later close themselves.
 */
fun cancel() { cancelled.set(true); connections.toList().forEach(HttpURLConnection::disconnect); connections.clear(); pool.shutdownNow(); watchdog.shutdownNow() } }
