@file:JvmName("SentEventCacheKt")

package ai.obreria.callkit.internal.storage

import android.content.Context

/**
 * Factory that always returns the SharedPreferences-backed cache.
 */
internal fun SentEventCache(context: Context): SentEventCache =
    SharedPrefsSentEventCache(context)
