@file:JvmName("FallbackConfigStoreKt")

package ai.obreria.callkit.internal.storage

import android.content.Context

/**
 * Factory that always returns the SharedPreferences-backed store.
 */
internal fun FallbackConfigStore(context: Context): FallbackConfigStore =
    SharedPrefsFallbackConfigStore(context)
