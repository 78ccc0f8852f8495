/*
 * Compares strings with a given comparator and breaks its ties by natural String order, so two
 * non-numeric names still get a fixed order.
 */
package com.torlanor.player

class ThenByComparator(private val first: Comparator<String>) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val r = first.compare(a, b)
        return if (r != 0) r else a.compareTo(b)
    }
}
