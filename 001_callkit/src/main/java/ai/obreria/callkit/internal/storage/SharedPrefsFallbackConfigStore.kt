/*
 * Persists FallbackConfig fields as four keys in a private SharedPreferences file, writing or
 * removing all four together in one edit.
 */
package ai.obreria.callkit.internal.storage

import android.content.Context
import android.content.SharedPreferences

internal class SharedPrefsFallbackConfigStore(context: Context) : FallbackConfigStore {

    /**
     * Taking applicationContext means the store retains the application context, not the caller's
     * Activity or Service.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(FallbackConfigStore.PREFS_NAME, Context.MODE_PRIVATE)

    override fun load(): FallbackConfig? {
        val baseUrl = prefs.getString(KEY_BASE_URL, null).orEmpty()
        val secret = prefs.getString(KEY_SECRET, null).orEmpty()
        // A blank or missing URL or secret means no config, so load returns null even if actions
        // or metadata are still stored.
        if (baseUrl.isBlank() || secret.isBlank()) return null
        // Absent actions default to an empty set and absent metadata to "{}".
        return FallbackConfig(
            baseUrl = baseUrl,
            secret = secret,
            actions = prefs.getStringSet(KEY_ACTIONS, emptySet()) ?: emptySet(),
            metadataJson = prefs.getString(KEY_METADATA, DEFAULT_METADATA).orEmpty(),
        )
    }

    override fun save(config: FallbackConfig) {
        // apply() writes to disk asynchronously, but a load() right after already sees the new
        // values in memory.
        prefs.edit()
            .putString(KEY_BASE_URL, config.baseUrl)
            .putString(KEY_SECRET, config.secret)
            .putStringSet(KEY_ACTIONS, config.actions)
            .putString(KEY_METADATA, config.metadataJson)
            .apply()
    }

    override fun clear() {
        prefs.edit()
            .remove(KEY_BASE_URL)
            .remove(KEY_SECRET)
            .remove(KEY_ACTIONS)
            .remove(KEY_METADATA)
            .apply()
    }

    private companion object {
        const val KEY_BASE_URL = "fallback_base_url"
        const val KEY_SECRET = "fallback_secret"
        const val KEY_ACTIONS = "fallback_actions"
        const val KEY_METADATA = "fallback_metadata"
        const val DEFAULT_METADATA = "{}"
    }
}
