/*
 * Decrypts a pairing envelope, a JSON object with hex fields iv, tag and ciphertext, under a
 * 64-hex-digit AES-256 key with AES-GCM and a fixed associated-data label, and parses the
 * plaintext as JSON.
 */
package com.torlanor.player

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

object PairingCipher {
    private fun hex(s: String): ByteArray {
        require(s.length % 2 == 0 && s.matches(Regex("[a-f0-9]+"))) { "Chiffrement invalide." }
        return s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    fun decrypt(env: JSONObject, key: String): JSONObject {
        require(key.length == 64 && env.getString("iv").length == 24 && env.getString("tag").length == 32) { "Connexion chiffrée invalide." }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(hex(key), "AES"), GCMParameterSpec(128, hex(env.getString("iv"))))
        c.updateAAD("TORLANOR-pair-v1".toByteArray())
        // The Java GCM cipher expects the tag appended to the ciphertext, and doFinal throws if
        // the tag or label does not match.
        return JSONObject(String(c.doFinal(hex(env.getString("ciphertext")) + hex(env.getString("tag"))), Charsets.UTF_8))
    }
}
