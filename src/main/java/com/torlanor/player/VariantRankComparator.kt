/*
 * Sorts JSON variants by CatalogVariants.rank, highest rank first, because b's rank is compared
 * against a's.
 */
package com.torlanor.player

import org.json.JSONObject

class VariantRankComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        return CatalogVariants.rank(b).compareTo(CatalogVariants.rank(a))
    }
}
