package ai.obreria.callkit.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Typed model for an incoming-call push notification.
 *
 * [toDataJson] produces the canonical `data` envelope for the call.
 */
data class IncomingCallData(
    /** Unique call identifier. */
    val callId: String,
    /** Notification title shown to the user. */
    val title: String,
    /** Notification body. Defaults to "Incoming call". */
    val body: String = DEFAULT_BODY,
    /** Structured caller info; folded into [toDataJson] as a JSON-encoded `sender` string. */
    val sender: Caller? = null,
    val callerId: String? = null,
    val receiverId: String? = null,
    /** Extra data keys as flat string pairs. Must not collide with the reserved keys. */
    val extraData: Map<String, String> = emptyMap(),
) {
    init {
        // Blank means empty or only whitespace, so "  " fails as well as "".
        require(callId.isNotBlank()) { "callId must not be blank" }
        require(title.isNotBlank()) { "title must not be blank" }
        // Rejecting reserved keys here keeps the envelope keys owned by toDataJson, since
        // extraData entries are written last and would otherwise overwrite them.
        val collisions = extraData.keys intersect RESERVED_KEYS
        require(collisions.isEmpty()) {
            "extraData must not use reserved payload keys: " + collisions.sorted().joinToString(", ")
        }
    }

    /**
     * The `data` field of the push payload.
     * [callTimestamp] is embedded in the payload as an ISO-8601 UTC string.
     */
    fun toDataJson(callTimestamp: String = currentUtcTimestamp()): JsonObject = buildJsonObject {
        put("type", TYPE_INCOMING_CALL)
        put("callId", callId)
        // A null sender, callerId or receiverId leaves its key out entirely rather than writing a
        // JSON null.
        sender?.let { put("sender", it.toWireJsonString()) }
        callerId?.let { put("callerId", it) }
        receiverId?.let { put("receiverId", it) }
        // The default is evaluated on each call, so two calls without an argument can embed
        // different timestamps.
        put("callTimestamp", callTimestamp)
        put("body", body)
        put("title", title)
        // Extra keys go in after the fixed fields; the init check guarantees none of them replaces
        // a reserved key.
        extraData.forEach { (key, value) -> put(key, value) }
    }

    companion object {
        /** Engine payload tag for an incoming call. */
        const val TYPE_INCOMING_CALL = "incoming_call"
        const val DEFAULT_BODY = "Incoming call"

        /** Keys owned by [toDataJson]; callers must not supply them via [extraData]. */
        val RESERVED_KEYS: Set<String> = setOf(
            "type", "callId", "sender", "callerId", "receiverId", "callTimestamp", "body", "title",
        )

        // ISO-8601 UTC with millisecond precision.
        private fun currentUtcTimestamp(): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                // Without forcing UTC the formatter would use the device zone while the literal
                // 'Z' still claims UTC.
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date())
    }
}

/** JSON-string wire form of a [Caller], used as the `sender` field of the data envelope. */
fun Caller.toWireJsonString(): String = buildJsonObject {
    // The result is a compact JSON string embedded as one string value, so receivers must parse
    // the sender field a second time.
    put("uid", uid)
    put("phone", phone)
    put("userName", userName)
    put("fcmToken", fcmToken)
    put("voipToken", voipToken)
    put("createdAt", createdAt)
    put("lastLogin", lastLogin)
}.toString()
