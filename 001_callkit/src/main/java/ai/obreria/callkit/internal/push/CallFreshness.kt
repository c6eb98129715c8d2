package ai.obreria.callkit.internal.push

import ai.obreria.callkit.model.IncomingCallPayload
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Decides whether an incoming-call payload is older than a caller-supplied window.
 *
 * [Duration.INFINITE] disables the check entirely.
 *
 * Only the UTC formats `yyyy-MM-dd'T'HH:mm:ss[.SSS]'Z'` are parsed; anything else returns
 * `null`, which is treated as "cannot prove it is stale" so a malformed or missing timestamp
 * never drops a call.
 */
internal object CallFreshness {

    /**
     * The millisecond pattern is tried first; the strict seconds-only pattern would stop at the
     * dot and fail, so this order is only about which form is expected more often.
     */
    private val UTC_PATTERNS = listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")

    /**
     * True if a call placed at [placedAtMillis] is older than [window] at [nowMillis].
     * A `null` [placedAtMillis] (unparseable/absent timestamp) is NOT stale — we fail open so a
     * bad timestamp can't swallow a legitimate call.
     */
    fun isStale(placedAtMillis: Long?, nowMillis: Long, window: Duration): Boolean {
        // Checked before the subtraction so an infinite window never compares against a finite
        // age.
        if (window == Duration.INFINITE) return false
        val placedAt = placedAtMillis ?: return false
        // Example: now 10_000, placed 4_000 gives a 6 s age, stale only for a window under 6 s.
        val age = (nowMillis - placedAt).toDuration(DurationUnit.MILLISECONDS)
        // A future-dated call (clock skew) is treated as fresh, not stale.
        return !age.isNegative() && age > window
    }

    /**
     * Returns [sentTimeMillis] when it is positive; otherwise falls back to the parsed
     * `callTimestamp` of [payload].
     */
    fun placedAtMillis(sentTimeMillis: Long, payload: IncomingCallPayload): Long? =
        sentTimeMillis.takeIf { it > 0 } ?: parseUtcTimestamp(payload.callTimestamp)

    private fun parseUtcTimestamp(value: String?): Long? {
        // A null or whitespace-only timestamp becomes empty and yields null, so it is treated as
        // not stale.
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return null
        for (pattern in UTC_PATTERNS) {
            // A new formatter per attempt because SimpleDateFormat is not thread-safe; strict mode
            // rejects values like month 13 instead of rolling them over.
            val fmt = SimpleDateFormat(pattern, Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
                isLenient = false
            }
            // ParsePosition makes parse return null on failure instead of throwing; trailing text
            // after a full match is still accepted.
            val parsed = fmt.parse(raw, ParsePosition(0)) ?: continue
            return parsed.time
        }
        return null
    }
}
