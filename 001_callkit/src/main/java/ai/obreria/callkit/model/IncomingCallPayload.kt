/*
 * Turns a loosely typed FCM data map into an incoming-call payload. fromMap first unwraps fields
 * nested under `type`. It then reads each field as a scalar string and turns the `sender` entry,
 * whether a map or JSON text, into a map for Caller.fromMap. The normalized map is kept as raw,
 * which callerDisplayName reads for `callerName` when the sender has no usable name.
 */
package ai.obreria.callkit.model

import ai.obreria.callkit.internal.serialization.asScalarString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** FCM data payload for ringing an incoming call. */
data class IncomingCallPayload(
    val type: String,
    val callId: String,
    /** Parsed from the `sender` entry, given as a map or as a JSON string. */
    val sender: Caller,
    val callerId: String? = null,
    val receiverId: String? = null,
    val callTimestamp: String? = null,
    /** FCM `body`. */
    val body: String? = null,
    val title: String? = null,
    val raw: Map<String, Any?> = emptyMap(),
) {
    /** Caller label for UI — prefers [Caller.userName], then `callerName`, then FCM [title]. */
    val callerDisplayName: String
        get() = sender.userName
            ?.takeIf { name -> name.isNotBlank() }
            ?: raw["callerName"].asScalarString()?.takeIf { name -> name.isNotBlank() }
            ?: title?.takeIf { t -> t.isNotBlank() }
            ?: DEFAULT_CALLER_NAME

    companion object {
        private const val DEFAULT_TYPE = "incoming_call"
        private const val DEFAULT_CALLER_NAME = "Unknown"

        /**
         * A missing `callId` becomes an empty string and a missing `type` becomes incoming_call,
         * so absent keys never stop construction here.
         */
        fun fromMap(source: Map<String, Any?>): IncomingCallPayload {
            val payload = normalizeSource(source)
            return IncomingCallPayload(
                type = payload["type"].asScalarString() ?: DEFAULT_TYPE,
                callId = payload["callId"].asScalarString().orEmpty(),
                sender = Caller.fromMap(senderMap(payload["sender"])),
                callerId = payload["callerId"].asScalarString(),
                receiverId = payload["receiverId"].asScalarString(),
                callTimestamp = payload["callTimestamp"].asScalarString(),
                body = payload["body"].asScalarString(),
                title = payload["title"].asScalarString(),
                raw = payload,
            )
        }

        /** Unwraps a payload whose fields were all nested under `type`. */
        private fun normalizeSource(source: Map<String, Any?>): Map<String, Any?> {
            val wrappedData = source["type"]
            // Unwraps only when `type` holds a map and none of callId, sender or callerId sits at
            // the top level; {"type": {"callId": "c1"}} becomes {"callId": "c1"}, whose type then
            // falls back to the default.
            if (wrappedData is Map<*, *> && source["callId"] == null && source["sender"] == null && source["callerId"] == null) {
                // Keys are stringified, so two keys with the same text keep only the last value.
                return wrappedData.entries.associate { entry -> entry.key.toString() to entry.value }
            }
            return source
        }

        /**
         * Numbers, lists, JSON null and other shapes give an empty map, so Caller.fromMap always
         * receives a map.
         */
        private fun senderMap(sender: Any?): Map<*, *> = when (sender) {
            is Map<*, *> -> sender
            is String -> parseSenderJson(sender)
            is JsonPrimitive -> sender.contentOrNull?.let { content -> parseSenderJson(content) } ?: emptyMap<String, Any?>()
            else -> emptyMap<String, Any?>()
        }

        /**
         * Text that is not valid JSON, or is valid JSON but not an object, throws and is mapped to
         * an empty map.
         */
        private fun parseSenderJson(sender: String): Map<*, *> = try {
            Json.parseToJsonElement(sender).jsonObject
        } catch (e: Throwable) {
            emptyMap<String, Any?>()
        }
    }
}
