/*
 * Plain value pairing an id with a title and year.
 */
package com.torlanor.player

internal data class VodSearchCredit(val id: String, val title: String, val year: String)
