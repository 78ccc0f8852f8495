package com.torlanor.player

object ResumeRules {
    /**
     * A position is worth resuming in a title of at least 60 s, once 15 s are watched; the last
     * 5 % (the credits) count as finished.
     */
    fun eligible(position: Long, duration: Long): Boolean =
        duration >= 60_000L && position >= 15_000L && position < duration / 20 * 19
}
