package ai.obreria.callkit.internal.serialization

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Coerces a value that may already have been JSON-decoded back to its scalar
 * string form. Structured values (JSON objects/arrays, maps, collections and
 * arrays) yield `null`.
 */
internal fun Any?.asScalarString(): String? = when (this) {
    // JsonNull is a JsonPrimitive whose contentOrNull is null, so JSON null also yields null.
    null -> null
    is JsonPrimitive -> contentOrNull
    is JsonElement, is Map<*, *>, is Collection<*>, is Array<*> -> null
    else -> toString()
}
