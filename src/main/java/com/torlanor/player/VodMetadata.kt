package com.torlanor.player

import android.app.Activity
import org.json.JSONObject

object VodMetadata {
    /** The facts an actor or year search reads from a title's sheet. */
    data class Fact(val cast: String, val year: String)

    /** The provider's sheet of a title, as {info, movie_data}. */
    fun get(activity: Activity, kind: String, id: String): JSONObject = try {
        JSONObject(BackendClient.request("/api/metadata", JSONObject().put("kind", kind).put("id", id)))
    } catch (error: BackendError) {
        throw error
    } catch (error: Exception) {
        throw BackendError(502, "Fiche indisponible pour ce titre.")
    }

    fun fact(summary: JSONObject): Fact {
        val info = summary.optJSONObject("info") ?: summary
        return Fact(ActorNames.display(summary), VodSearchKeys.year(info).ifBlank { VodSearchKeys.year(summary) })
    }
}
