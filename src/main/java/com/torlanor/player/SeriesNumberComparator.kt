/*
 * Orders strings numerically, so "9" precedes "10"; strings that don't parse become Int.MAX_VALUE
 * and sort last, tied with each other.
 */
package com.torlanor.player

class SeriesNumberComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val na = a.toIntOrNull() ?: Int.MAX_VALUE
        val nb = b.toIntOrNull() ?: Int.MAX_VALUE
        return na.compareTo(nb)
    }
}
