/*
 * Reads a provider's JSON record into a trimmed JSONObject that keeps only listed keys and caps
 * depth, value count, array length and string size. The read method walks the top-level object and
 * hands each kept value to value. The value method recurses and shares one budget array across the
 * whole document. The checked method runs last: it either strips the account and error fields or
 * throws a 401 BackendError.
 */
package com.torlanor.player

import android.util.JsonReader
import android.util.JsonToken
import java.io.Reader
import org.json.JSONArray
import org.json.JSONObject

internal object ProviderInfoSummary {
    private val keys =
        ActorNames.fields + ActorNames.containers + setOf(
            "name",
            "title",
            "year",
            "release_year",
            "releasedate",
            "releaseDate",
            "release_date",
            "person",
            "people",
            "names",
            "items",
            "results",
            "actor_name",
            "full_name",
            "fullname",
            "first_name",
            "firstname",
            "last_name",
            "lastname",
            "surname",
            "user_info",
            "auth",
            "message",
            "error",
        )

    // budget[0] caps the number of values read, budget[1] the total string characters kept.
    internal fun value(
        reader: JsonReader,
        depth: Int = 0,
        budget: IntArray = intArrayOf(4_096, 1_048_576),
    ): Any? {
        // The budget is decremented before the test, so the 4,097th value is skipped. The read
        // method starts nested values at depth 1, which allows seven levels below the top object.
        if (depth > 7 || --budget[0] < 0) {
            reader.skipValue()
            return null
        }
        return when (reader.peek()) {
            // Numbers are kept as strings. Each string is cut to 65,536 characters or to the
            // remaining character budget, whichever is smaller. For example, with 100 characters
            // left, a 500-character string keeps 100 and the budget reaches 0.
            JsonToken.STRING, JsonToken.NUMBER -> reader.nextString().take(minOf(65_536, budget[1].coerceAtLeast(0))).also { budget[1] -= it.length }
            JsonToken.BOOLEAN -> reader.nextBoolean()
            JsonToken.BEGIN_OBJECT -> JSONObject().also { output ->
                reader.beginObject()
                while (reader.hasNext()) {
                    val key = reader.nextName()
                    // Keys made only of digits, such as "12", pass even though they are not in the
                    // key set.
                    if (key !in keys && !Regex("""[0-9]+""").matches(key)) {
                        reader.skipValue()
                        continue
                    }
                    // A null result, from a skipped or unsupported value, leaves the key out.
                    value(reader, depth + 1, budget)?.let { output.put(key, it) }
                }
                reader.endObject()
            }
            JsonToken.BEGIN_ARRAY -> JSONArray().also { output ->
                reader.beginArray()
                var count = 0
                while (reader.hasNext()) {
                    // Only the first 300 elements are parsed. Later elements are still consumed so
                    // that endArray succeeds.
                    if (count++ < 300) value(reader, depth + 1, budget)?.let(output::put) else reader.skipValue()
                }
                reader.endArray()
            }
            else -> {
                // JSON null and any other token yield null, so callers omit them.
                reader.skipValue()
                null
            }
        }
    }

    fun read(source: Reader, earlySeries: Boolean = false): JSONObject {
        val reader = JsonReader(source).apply { isLenient = true }
        if (reader.peek() != JsonToken.BEGIN_OBJECT) throw BackendError(502, "Fiche du fournisseur incompatible.")
        return JSONObject().also { output ->
            val budget = intArrayOf(4_096, 1_048_576)
            reader.beginObject()
            while (reader.hasNext()) {
                val key = reader.nextName()
                // If VodMetadata.fact already finds a non-blank cast and year in the fields read
                // so far, parsing stops at "episodes". The rest of the stream is then neither read
                // nor checked for trailing content.
                if (key == "episodes" && earlySeries) {
                    val fact = VodMetadata.fact(output)
                    if (fact.cast.isNotBlank() && fact.year.isNotBlank()) return checked(output)
                }
                if (key in keys) value(reader, 1, budget)?.let { output.put(key, it) } else reader.skipValue()
            }
            reader.endObject()
            // Any content after the top-level object raises a 502 error.
            if (reader.peek() != JsonToken.END_DOCUMENT) throw BackendError(502, "Fiche du fournisseur incomplète.")
        }.let(::checked)
    }

    private fun checked(result: JSONObject): JSONObject {
        // Access is refused when user_info.auth is "0" or "false", or when ProviderFailures.error
        // classifies the full text as 401. A missing user_info passes this test.
        if (result.optJSONObject("user_info")?.optString("auth") !in setOf("0", "false") &&
            ProviderFailures.error(403, result.toString()).status != 401
        ) {
            result.remove("user_info"); result.remove("auth"); result.remove("message"); result.remove("error")
        } else throw BackendError(401, "Identifiants refusés par le fournisseur.")
        return result
    }
}
