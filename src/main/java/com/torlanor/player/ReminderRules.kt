package com.torlanor.player

object ReminderRules {
    /**
     * Hex, so it can stand in a URI; the account is part of the hash, so each account has its own.
     */
    fun key(account: String, id: String): String = CatalogCache.hash("$account\n$id")

    /**
     * Whole days left, a partial day counting as one, or null once the expiry has passed.
     */
    fun expiryDays(expiry: Long, now: Long): Int? =
        if (expiry <= now) null else SubscriptionNoticeRules.daysRemaining(expiry, now).toInt()
}
