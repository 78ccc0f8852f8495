package com.torlanor.player

import java.security.MessageDigest

object CatalogCache {
    /**
     * Lowercase hex SHA-256 of the UTF-8 text; it names files, hashes PINs and is sent as the
     * pairing approve_hash, so the panel computes the same value.
     */
    fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
