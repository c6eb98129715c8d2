package ai.obreria.callkit.internal.push

import ai.obreria.callkit.internal.serialization.asScalarString
import ai.obreria.callkit.model.IncomingCallPayload
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * Single entry point for extracting an [IncomingCallPayload] out of raw FCM `data` fields.
 *
 * Behaviour:
 *  - `data` empty -> null.
 *  - a `type` value holding a JSON object is decoded first, so its nested `type` can be checked.
 *  - `type == "incoming_call"` (or a nested object whose `type` is absent or `incoming_call`)
 *    -> payload.
 *  - missing or any other type -> null. The caller should treat the message as a no-op.
 */
internal object PushPayloadParser {

    private const val TYPE_KEY = "type"

    fun parse(data: Map<String, String>): IncomingCallPayload? {
        if (data.isEmpty()) return null
        // The normalized map may hold a JsonObject under the type key, which fromMap then receives
        // as is.
        val normalized = withDecodedLegacyType(data)
        val typeValue = normalized[TYPE_KEY]
        // An absent type reaches the else branch as null and is rejected.
        if (!typeValue.isIncomingCallType()) return null
        return IncomingCallPayload.fromMap(normalized)
    }

    private fun withDecodedLegacyType(data: Map<String, String>): Map<String, Any> {
        val typeValue = data[TYPE_KEY] ?: return data
        // Only values that look like a JSON object are decoded; plain strings stay untouched.
        if (!typeValue.trimStart().startsWith("{")) return data

        // Malformed JSON or a non-object root falls back to the original map rather than failing
        // the message.
        val typeJson = runCatching { Json.parseToJsonElement(typeValue).jsonObject }.getOrNull()
            ?: return data
        // Replaces only the type entry; all other fields keep their string values.
        return data + (TYPE_KEY to typeJson)
    }

    /**
     * Accepts:
     *  - `"incoming_call"`             -> canonical incoming call
     *  - `{"type":"incoming_call",...}`-> nested form (also accepted when the nested `type` is absent)
     * Anything else, including an absent value, is rejected.
     */
    private fun Any?.isIncomingCallType(): Boolean = when (this) {
        is Map<*, *> -> get(TYPE_KEY).asScalarString().let { it == null || it == "incoming_call" }
        else -> this.asScalarString() == "incoming_call"
    }
}
