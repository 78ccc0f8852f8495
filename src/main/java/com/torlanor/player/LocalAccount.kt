/*
 * Returns the account unchanged when either input is blank; otherwise returns the lowercase hex
 * SHA-256 of account and server joined by a NUL.
 */
package com.torlanor.player

import java.security.MessageDigest

internal object LocalAccount {
    fun scoped(account: String, server: String): String {
        if (account.isBlank() || server.isBlank()) return account
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$account\u0000$server".toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
