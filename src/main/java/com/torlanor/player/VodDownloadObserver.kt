/*
 * Pairs a supplier of current search criteria with a progress callback.
 */
package com.torlanor.player

internal class VodDownloadObserver(
    val criteria: () -> VodSearchCriteria,
    val update: (VodDownloadProgress) -> Unit
)
