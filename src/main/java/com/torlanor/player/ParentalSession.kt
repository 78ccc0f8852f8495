/*
 * Holds an in-memory unlock window for one account at a time: unlock opens five minutes measured
 * on elapsedRealtime, allowed requires the same account within that window, and attaching another
 * account or calling clear resets it.
 */
package com.torlanor.player

import android.os.SystemClock

object ParentalSession {
    private var account = ""
    private var unlockedUntil = 0L

    fun attach(accountKey: String) {
        if (account != accountKey) {
            account = accountKey
            unlockedUntil = 0L
        }
    }

    fun currentAccount(): String = account

    fun unlock(accountKey: String) {
        attach(accountKey)
        unlockedUntil = SystemClock.elapsedRealtime() + 5 * 60_000L
    }

    fun allowed(accountKey: String): Boolean =
        accountKey.isNotBlank() && account == accountKey &&
            SystemClock.elapsedRealtime() < unlockedUntil

    fun clear() { account = ""; unlockedUntil = 0L }
}
