package ai.obreria.callkit.internal.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Tracks which call-lifecycle events have already been delivered to the backend so the
 * same event is not reported twice.
 */
internal class SharedPrefsSentEventCache(context: Context) : SentEventCache {

    private val prefs = context.applicationContext
        .getSharedPreferences(FallbackConfigStore.PREFS_NAME, Context.MODE_PRIVATE)

    override fun wasSent(meetingUid: String, action: String): Boolean =
        key(meetingUid, action) in sentEvents()

    override fun markSent(meetingUid: String, action: String) {
        // Read-modify-write with no locking; two concurrent markSent calls can drop one of the
        // keys.
        val current = sentEvents().toMutableList()
        val key = key(meetingUid, action)
        // The key is only appended when it is absent, so repeated marks do not push older entries
        // out.
        if (key !in current) current += key
        // Cap stored history so the preference doesn't grow without bound.
        val trimmed = current.takeLast(MAX_ENTRIES)
        // Keeping only the last 100 keys means an old (meeting, action) pair can be evicted and
        // then reported again.
        prefs.edit { putString(KEY_SENT_EVENTS, trimmed.joinToString(SEPARATOR)) }
    }

    override fun clear() {
        prefs.edit { remove(KEY_SENT_EVENTS) }
    }

    /**
     * Entries are joined by newlines, so a meeting uid containing a newline would be split into
     * separate, unmatched keys.
     */
    private fun sentEvents(): List<String> =
        prefs.getString(KEY_SENT_EVENTS, null)?.split(SEPARATOR)?.filter { it.isNotBlank() }
            ?: emptyList()

    private fun key(meetingUid: String, action: String): String = "$meetingUid::$action"

    private companion object {
        const val KEY_SENT_EVENTS = "sent_events"
        const val MAX_ENTRIES = 100
        const val SEPARATOR = "\n"
    }
}
