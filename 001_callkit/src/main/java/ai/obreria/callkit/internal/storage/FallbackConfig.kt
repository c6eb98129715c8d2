/*
 * Holds the fallback HTTP settings that FallbackConfigStore loads and saves.
 */
package ai.obreria.callkit.internal.storage

internal data class FallbackConfig(
    val baseUrl: String,
    val secret: String,
    val actions: Set<String>,
    val metadataJson: String,
)
