package ai.obreria.callkit.internal.storage

import android.content.Context

/**
 * Synchronous access to the fallback HTTP configuration (base URL, secret,
 * actions and metadata), so it can be read and cleared without suspending.
 */
internal interface FallbackConfigStore {
    /**
     * Returns null when no usable configuration is stored.
     */
    fun load(): FallbackConfig?
    fun save(config: FallbackConfig)
    fun clear()

    companion object {
        // Preference file name shared with any other store that opens the same file.
        const val PREFS_NAME = "obreria_callkit_call_events"
    }
}

/**
 * Factory that always returns the SharedPreferences-backed store.
 */
internal fun FallbackConfigStore(context: Context): FallbackConfigStore =
    SharedPrefsFallbackConfigStore(context)
