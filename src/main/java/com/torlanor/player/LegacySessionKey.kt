/*
 * Provides a 256-bit AES key that is kept in shared preferences, encrypted with an RSA key pair
 * held in the Android keystore. When a wrapped key is stored, get decrypts it with the private
 * key. Otherwise, if create is true, it makes the RSA pair if it is missing, generates a new AES
 * key, wraps it with the public key and commits it. With no stored key and create false, it
 * throws.
 */
package com.torlanor.player

import android.content.Context
import android.security.KeyPairGeneratorSpec
import android.util.Base64
import java.io.IOException
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

internal object LegacySessionKey {
    @Suppress("DEPRECATION")
    fun get(context: Context, create: Boolean): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val preferences = context.getSharedPreferences("legacy_session_key", Context.MODE_PRIVATE)
        val wrapped = preferences.getString("wrapped", null)
        // A stored key whose RSA private key is missing throws rather than being overwritten with
        // a new one.
        if (wrapped != null) {
            val privateKey = store.getKey("torlanor.session.legacy.rsa", null)
                ?: throw KeyStoreException("Clé de connexion momentanément indisponible.")
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.DECRYPT_MODE, privateKey)
            return SecretKeySpec(
                cipher.doFinal(Base64.decode(wrapped, Base64.NO_WRAP)),
                "AES"
            )
        }
        if (!create) throw KeyStoreException("Clé de connexion momentanément indisponible.")
        // An existing RSA pair is reused, for example when the preferences were cleared but the
        // keystore entry was kept.
        if (!store.containsAlias("torlanor.session.legacy.rsa")) {
            val start = Calendar.getInstance()
            // The certificate is valid from now for 30 years.
            val end = Calendar.getInstance().apply { add(Calendar.YEAR, 30) }
            val spec =
                KeyPairGeneratorSpec.Builder(context)
                    .setAlias("torlanor.session.legacy.rsa")
                    .setSubject(X500Principal("CN=TORLANOR local key"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.time)
                    .setEndDate(end.time)
                    .setKeySize(2048)
                    .build()
            KeyPairGenerator.getInstance("RSA", "AndroidKeyStore").run {
                initialize(spec)
                generateKeyPair()
            }
        }
        val key = KeyGenerator.getInstance("AES").run { init(256); generateKey() }
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        val publicKey =
            store.getCertificate("torlanor.session.legacy.rsa").publicKey
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        // commit writes synchronously. If the write fails, it throws, so a caller never receives a
        // key that was not stored.
        if (!preferences.edit().putString(
                "wrapped",
                Base64.encodeToString(cipher.doFinal(key.encoded), Base64.NO_WRAP)
            ).commit()
        ) throw IOException("Enregistrement de la clé impossible.")
        return key
    }
}
