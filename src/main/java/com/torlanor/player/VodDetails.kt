/*
 * Shows a details dialog for a movie or series, fills it from metadata fetched on a background
 * thread, and offers play, external-player, favorite and trailer actions. The account and backend
 * token read when show starts are checked by every action and every background result. Nothing
 * runs after the dialog closes, the activity finishes, the session changes or access becomes
 * blocked. When the source has more than one "_versions" entry, a spinner swaps the current item,
 * refreshes the favorite label and reloads metadata. Results for an item that is no longer
 * selected are dropped.
 */
package com.torlanor.player

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

object VodDetails {
    /**
     * Returns without building anything if ContentAccess.blocked rejects the source; metadata
     * defaults to VodMetadata.get and can be replaced by the caller.
     */
    fun show(
        a: Activity,
        kind: String,
        source: JSONObject,
        play: (JSONObject) -> Unit,
        favorite: ((JSONObject) -> Unit)? = null,
        metadata: (String, String) -> JSONObject = { k, id -> VodMetadata.get(a, k, id) }
    ) {
        // Read once so that current() and the favorite lookups keep comparing against the session
        // that opened the dialog.
        val account = ParentalSession.currentAccount()
        val token = BackendClient.token
        if (ContentAccess.blocked(a, kind, source)) return
        CatalogVariants.remember(kind, source)
        // The selected version: it starts as source and only the spinner replaces it, so every
        // action and load reads this, not source.
        var item = source
        val content = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 18, 24, 18) }
        val scroll = ScrollView(a).apply { addView(content) }
        val title = GoldUi.label(a, source.optString("name"), 23f)
        content.addView(title)
        // The reference reads series_id when kind is "series" and stream_id otherwise, matching
        // the id that load sends to metadata.
        content.addView(GoldUi.label(a, "Référence : ${source.optString(if (kind == "series") "series_id" else "stream_id")}", 12f))
        val summary = GoldUi.label(a, "Chargement de la fiche…", 16f)
        content.addView(summary)
        val actions = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        content.addView(actions)
        val dialog = AlertDialog.Builder(a)
            .setTitle(if (kind == "movie") "Fiche du film" else "Fiche de la série")
            .setView(scroll)
            .setNegativeButton("Fermer", null)
            .create()
        // Actions only apply while the dialog is open and the session and access rights are unchanged.
        fun current() = dialog.isShowing && !a.isFinishing && ParentalSession.currentAccount() == account && BackendClient.token == token && !ContentAccess.blocked(a, kind, item)
        actions.addView(GoldUi.button(a, if (kind == "movie") "Lancer le film" else "Saisons et épisodes", true) { if (current()) { dialog.dismiss(); play(item) } })
        actions.addView(GoldUi.button(a, "Lancer depuis un lecteur externe") { if (current()) if (kind == "series") externalEpisodes(a, item) else Experience.external(a, kind, item) })
        // Made with empty text and a no-op listener; refreshStar sets the text and a real listener
        // is set below.
        val star = GoldUi.button(a, "") {}
        fun refreshStar() { star.text = if (FavoriteLibrary.ids(a, account).contains(FavoriteLibrary.key(kind, item))) "Supprimer des favoris" else "Ajouter aux favoris" }
        refreshStar()
        // A supplied favorite callback replaces FavoriteLibrary.toggle, but the label is always
        // re-read from FavoriteLibrary afterwards.
        star.setOnClickListener { if (current()) { favorite?.invoke(item) ?: FavoriteLibrary.toggle(a, account, kind, item); refreshStar() } }
        actions.addView(star)
        val trailerButton = GoldUi.button(a, "Bande-annonce indisponible") {}
        trailerButton.isEnabled = false
        actions.addView(trailerButton)
        fun load() {
            // Snapshot of the selection, compared by identity on the UI thread so a slower reply
            // for an earlier version cannot overwrite a newer one.
            val shown = item
            val id = shown.optString(if (kind == "series") "series_id" else "stream_id")
            Thread {
                try {
                    val detail = metadata(kind, id)
                    a.runOnUiThread {
                        // Ignore results for a version that is no longer selected.
                        if (!current() || item !== shown) return@runOnUiThread
                        val info = VodPresentation.info(shown, detail)
                        val json = detail.optJSONObject("info") ?: JSONObject()
                        val label = json.optString("name").ifBlank { info.title }
                        title.text = label
                        summary.text = listOf(
                            info.meta,
                            "Synopsis\n${info.plot.ifBlank { "Synopsis non communiqué." }}",
                            info.cast.takeIf { it.isNotBlank() }?.let { "Acteurs : $it" }.orEmpty(),
                            info.director.takeIf { it.isNotBlank() }?.let { "Réalisation : $it" }.orEmpty()
                        ).filter { it.isNotBlank() }.joinToString("\n\n")
                        // The trailer button is enabled only when the merged info has a trailer.
                        trailerButton.isEnabled = info.trailer != null
                        trailerButton.text = if (info.trailer != null) "Bande-annonce" else "Bande-annonce indisponible"
                        // The listener is replaced on every load, so the trailer always belongs to
                        // the latest version shown; it opens with the title currently displayed.
                        trailerButton.setOnClickListener {
                            if (current()) info.trailer?.let { url -> VodTrailer.open(a, url, title.text.toString()) }
                        }
                    }
                } catch (e: Exception) {
                    // Failures replace only the summary text, with a fixed fallback when the
                    // exception has no message.
                    a.runOnUiThread { if (current()) summary.text = e.message ?: "Fiche indisponible." }
                }
            }.start()
        }
        val variants = source.optJSONArray("_versions")
        if (variants != null && variants.length() > 1) {
            // The spinner reports its initial selection once; only later choices switch the version.
            var setup = true
            val spinner = GoldChoices.spinner(a)
            // Choices keep the "_versions" order, so a spinner position indexes them directly.
            val choices = (0 until variants.length()).map { variants.getJSONObject(it) }
            GoldChoices.set(spinner, choices.map { it.optString("name") })
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, selectedView: View?, position: Int, id: Long) {
                    if (setup) { setup = false; return }
                    item = choices[position]
                    summary.text = "Chargement de la fiche…"
                    refreshStar()
                    load()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
            // Indexes 1 and 2 place the heading and spinner after the title and before the
            // reference line.
            content.addView(GoldUi.label(a, "Versions disponibles", 14f), 1)
            content.addView(spinner, 2)
        }
        // Shown before loading starts, so the dialog is already showing when the posted result
        // checks current().
        dialog.show()
        load()
    }

    /**
     * Fetches the series info for the parent's series_id, flattens its episodes and offers a
     * picker. A missing series_id throws inside the try and ends as a toast.
     */
    private fun externalEpisodes(activity: Activity, parent: JSONObject) {
        val account = ParentalSession.currentAccount()
        val token = BackendClient.token
        Thread {
            try {
                val response = BackendClient.request(
                    "/api/catalog",
                    JSONObject().put("action", "get_series_info").put("series_id", parent.get("series_id"))
                )
                // A reply without "episodes" becomes an empty list.
                val episodes = EpisodeSequence.flatten(JSONObject(response).optJSONObject("episodes") ?: JSONObject())
                activity.runOnUiThread {
                    // The episode list is dropped if the screen was left, or the token or account
                    // changed, during the request.
                    if (!activity.isFinishing && !activity.isDestroyed && token == BackendClient.token && account == ParentalSession.currentAccount()) {
                        AlertDialog.Builder(activity)
                            .setTitle("Épisode à lire dans un lecteur externe")
                            .setItems(episodes.map { it.optString("title").ifBlank { "Épisode ${it.optString("episode_num")}" } }.toTypedArray()) { _, selected ->
                                Experience.external(activity, "series", episodes[selected].put("category_ids", JSONArray(ContentAccess.ids(parent))), true)
                            }
                            .setNegativeButton("Fermer", null)
                            .show()
                    }
                }
            } catch (e: Exception) { activity.runOnUiThread { Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show() } }
        }.start()
    }
}
