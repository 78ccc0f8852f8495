package com.torlanor.player

object FolderOrderRules {
    /**
     * Saved ids that still exist come first in their saved order, then the others in catalogue
     * order; each id appears once.
     */
    fun orderedIds(ids: List<String>, savedOrder: List<String>): List<String> {
        val present = ids.toSet()
        return (savedOrder.filter { it in present } + ids).distinct()
    }

    /**
     * Moves id by step places, clamped to the ends; an id not in the list leaves it unchanged.
     */
    fun moved(ordered: List<String>, id: String, step: Int): List<String> {
        val from = ordered.indexOf(id)
        if (from < 0) return ordered
        val to = (from + step).coerceIn(0, ordered.size - 1)
        return ordered.toMutableList().apply { removeAt(from); add(to, id) }
    }
}
