/*
 * Validates an optional string and falls back to the fixed DEFAULT.
 */
package com.torlanor.player

/**
 * Normalise la valeur : ASCII imprimable, 512 caractères au plus, non vide
 * une fois rognée, sinon DEFAULT.
 */
object NetworkIdentity {
    const val DEFAULT = "VLC/3.0.22-rc1 LibVLC/3.0.22-rc1"
    fun effective(value: String?): String =
        value?.takeIf { it.length <= 512 && it.all { c -> c.code in 0x20..0x7e } }
            ?.trim()?.takeIf(String::isNotEmpty) ?: DEFAULT
}
