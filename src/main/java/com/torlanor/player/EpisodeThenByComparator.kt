/*
 * Breaks ties left by the primary comparator with plain string order.
 */
package com.torlanor.player

class EpisodeThenByComparator<T>(private val primary: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val result = primary.compare(a, b)
        // For example, "E1" and "E2" tie numerically, so the string comparison puts "E1" first.
        if (result != 0) return result
        return compareValues(a as String, b as String)
    }
}
