/*
 * Holds program list filter values, each defaulting to an empty string or false.
 */
package com.torlanor.player

internal data class ProgramFilters(
    val country: String = "",
    val sport: Boolean = false,
    val wholeDay: Boolean = false,
    val query: String = "",
)
