/*
 * Orders strings by their integer value, and non-numeric strings sort after every number.
 */
package com.torlanor.player

class EpisodeNumberComparator<T> : Comparator<T> {
    /**
     * Text that fails toIntOrNull counts as Int.MAX_VALUE, so "3" sorts before "E1" and "E1" ties
     * with "E2".
     */
    override fun compare(a: T, b: T): Int = compareValues(
        ((a as String).toIntOrNull() ?: Int.MAX_VALUE),
        ((b as String).toIntOrNull() ?: Int.MAX_VALUE)
    )
}
