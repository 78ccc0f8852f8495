/*
 * Wraps a reader and counts the characters it delivers, failing with a 413 BackendError once the
 * running total passes 128 Mi characters.
 */
package com.torlanor.player

import java.io.FilterReader
import java.io.Reader

internal class CountingReader(reader: Reader) : FilterReader(reader) {
    var count = 0L

    override fun read(chars: CharArray, offset: Int, length: Int): Int {
        val read = super.read(chars, offset, length)
        if (read > 0) {
            count += read
            // The limit is in characters rather than bytes (134,217,728), and the chunk that
            // crosses it has already been copied into the caller's buffer.
            if (count > 128L * 1024 * 1024) throw BackendError(413, "Catalogue trop volumineux. Ouvrez un dossier.")
        }
        return read
    }
}
