/*
 * Parses HLS playlists into media segments or variant streams and decrypts AES-128 segments. parse
 * walks the lines once, carrying the media sequence, the last duration, a pending variant
 * bandwidth and the key state forward to the next URI line, and it rejects features it cannot
 * play: separate tracks, init maps, byte ranges and non-identity keys. variant chooses one stream
 * from a master list. decrypt takes the fetched key bytes plus a segment's IV text or sequence
 * number and undoes AES-128 CBC.
 */
package com.torlanor.player

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.io.IOException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Lecture des listes HLS et déchiffrement AES-128 des segments. */
object BufferHls {
    /**
     * Reads NAME=value pairs after the first colon; quoted values may hold commas and lose their
     * quotes. Example: METHOD=AES-128,URI="k.bin",IV=0x1 gives METHOD to AES-128, URI to k.bin, IV
     * to 0x1.
     */
    private fun attributes(line: String): Map<String, String> =
        Regex("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)")
            .findAll(line.substringAfter(':'))
            .associate { it.groupValues[1] to it.groupValues[2].trim('"') }

    private fun resolve(base: String, value: String): String =
        base.toHttpUrlOrNull()?.resolve(value)?.toString() ?: throw IOException("Adresse de segment invalide.")

    fun parse(text: String, base: String): HlsIndex {
        if (!text.trimStart().startsWith("#EXTM3U")) throw IOException("Liste de lecture incompatible.")
        val segments = mutableListOf<HlsPart>()
        val variants = mutableListOf<Pair<Long, String>>()
        var bandwidth: Long? = null
        var key: String? = null; var iv: String? = null
        // key and iv apply to every following segment until another key tag; target stays 2
        // without a target duration tag.
        var sequence = 0L; var duration = 0L; var target = 2; var finished = false
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            when {
                // Non-numeric or negative sequence numbers are rejected.
                line.startsWith("#EXT-X-MEDIA-SEQUENCE:") ->
                    sequence = line.substringAfter(':').toLongOrNull()?.takeIf { it >= 0 }
                        ?: throw IOException("Séquence invalide.")
                // Clamped to 1..20; an unreadable value falls back to 2.
                line.startsWith("#EXT-X-TARGETDURATION:") ->
                    target = line.substringAfter(':').toIntOrNull()?.coerceIn(1, 20) ?: 2
                line.startsWith("#EXT-X-MEDIA:") && attributes(line)["URI"] != null ->
                    throw IOException("Pistes séparées : lecture directe nécessaire.")
                line.startsWith("#EXT-X-MAP:") || line.startsWith("#EXT-X-BYTERANGE:") ->
                    throw IOException("Format de flux : lecture directe nécessaire.")
                line.startsWith("#EXT-X-STREAM-INF:") ->
                    bandwidth = attributes(line)["BANDWIDTH"]?.toLongOrNull() ?: 0
                line.startsWith("#EXT-X-KEY:") -> {
                    val values = attributes(line)
                    // A missing KEYFORMAT is accepted; any value other than identity is rejected.
                    if (values["KEYFORMAT"]?.let { it != "identity" } == true) throw IOException("Chiffrement : lecture directe nécessaire.")
                    when (values["METHOD"]) {
                        "NONE" -> { key = null; iv = null }
                        "AES-128" -> {
                            key = resolve(base, values["URI"] ?: throw IOException("Clé manquante."))
                            // The IV stays raw text here; decrypt checks its format.
                            iv = values["IV"]
                        }
                        else -> throw IOException("Chiffrement : lecture directe nécessaire.")
                    }
                }
                // Seconds to ms, clamped to one hour: #EXTINF:6.006, gives 6006; an unreadable
                // value gives 0.
                line.startsWith("#EXTINF:") -> duration = (line.substringAfter(':').substringBefore(',').toDoubleOrNull() ?: 0.0)
                    .times(1000).toLong().coerceIn(0, 3_600_000)
                line == "#EXT-X-ENDLIST" -> finished = true
                // A URI after a stream tag becomes a variant, even with BANDWIDTH missing and read
                // as 0; otherwise it is a segment only after a positive duration, and is skipped
                // without advancing the sequence.
                line.isNotEmpty() && !line.startsWith('#') -> {
                    val absolute = resolve(base, line)
                    val pendingBandwidth = bandwidth
                    if (pendingBandwidth != null) {
                        variants.add(pendingBandwidth to absolute); bandwidth = null
                    } else if (duration > 0) {
                        segments.add(HlsPart(sequence, absolute, duration, key, iv))
                        // Resetting duration ties each EXTINF to one URI only.
                        sequence += 1; duration = 0
                    }
                }
            }
        }
        // A list holding only tags, or URIs without durations, is refused.
        if (segments.isEmpty() && variants.isEmpty()) throw IOException("Liste de lecture vide.")
        return HlsIndex(segments, variants, finished, target)
    }

    /**
     * Highest bandwidth at or under 12 000 000, else the lowest: 3M, 8M, 15M picks 8M; 15M, 20M
     * picks 15M; no variants gives null.
     */
    fun variant(index: HlsIndex): String? =
        (index.variants.filter { it.first <= 12_000_000 }.maxByOrNull { it.first } ?: index.variants.minByOrNull { it.first })?.second

    fun decrypt(data: ByteArray, key: ByteArray, iv: String?, sequence: Long): ByteArray {
        // Exactly 16 bytes, the AES-128 key size.
        if (key.size != 16) throw IOException("Clé du fournisseur incompatible.")
        val ivBytes = ByteArray(16)
        if (iv != null) {
            // An explicit IV is hex with optional 0x, at most 32 digits, left-padded with zeros:
            // 0x1F gives fifteen zero bytes then 0x1F; an empty string fails the check.
            val hex = iv.removePrefix("0x").removePrefix("0X")
            if (hex.length > 32 || !hex.matches(Regex("[0-9a-fA-F]+"))) throw IOException("Vecteur de chiffrement invalide.")
            val padded = hex.padStart(32, '0')
            for (index in ivBytes.indices) ivBytes[index] = padded.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        } else {
            // Without an IV the sequence number fills the last 8 bytes big-endian: 258 gives 0x01
            // at byte 14 and 0x02 at byte 15.
            var value = sequence
            for (index in 15 downTo 8) { ivBytes[index] = value.toInt().toByte(); value = value ushr 8 }
        }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(ivBytes))
        // doFinal also strips the PKCS#5 padding and throws if it is invalid.
        return cipher.doFinal(data)
    }
}
