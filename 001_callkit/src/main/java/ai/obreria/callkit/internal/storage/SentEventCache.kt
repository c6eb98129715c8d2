package ai.obreria.callkit.internal.storage

import android.content.Context

/**
 * Records (meetingUid, action) pairs that have already been sent, so a
 * later send of the same pair can be skipped.
 */
internal interface SentEventCache {
    /**
     * Keyed on the exact pair, so the same meeting with another action counts as unsent.
     */
    fun wasSent(meetingUid: String, action: String): Boolean
    fun markSent(meetingUid: String, action: String)
    fun clear()
}

/**
 * Factory that always returns the SharedPreferences-backed cache.
 */
internal fun SentEventCache(context: Context): SentEventCache =
    SharedPrefsSentEventCache(context)
