/*
 * Holds total, reviewed, missing and failure counts plus a paused text that defaults to empty.
 */
package com.torlanor.player

data class ProviderIndexProgress(
    val total: Int, val reviewed: Int, val missing: Int, val failures: Int, val paused: String = ""
)
