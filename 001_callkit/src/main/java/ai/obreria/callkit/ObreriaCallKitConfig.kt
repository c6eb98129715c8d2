/*
 * Holds the settings a caller supplies to start the kit: a backend base URL, a secret, a call
 * timeout, and a stale-call window with the behavior chosen for stale calls. Construction rejects
 * bad values up front, and toString masks the secret so that logging the config does not reveal
 * it.
 */
package ai.obreria.callkit

import ai.obreria.callkit.model.StaleCallBehavior
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

public data class ObreriaCallKitConfig(
    public val baseUrl: String,
    public val secret: String,
    public val callTimeout: Duration = DEFAULT_CALL_TIMEOUT,
    public val staleCallWindow: Duration = DEFAULT_STALE_CALL_WINDOW,
    public val staleCallBehavior: StaleCallBehavior = StaleCallBehavior.MISSED_NOTIFICATION,
) {
    /**
     * Validation runs on every construction, including copy(), so a whitespace-only baseUrl or a
     * zero Duration fails with IllegalArgumentException.
     */
    init {
        require(baseUrl.isNotBlank()) { "baseUrl must not be blank" }
        require(secret.isNotBlank()) { "secret must not be blank" }
        require(callTimeout.isPositive()) { "callTimeout must be positive" }
        require(staleCallWindow.isPositive()) { "staleCallWindow must be positive" }
    }

    override fun toString(): String {
        return "ObreriaCallKitConfig(" +
            "baseUrl=$baseUrl, " +
            "secret=<redacted>, " +
            "callTimeout=$callTimeout, " +
            "staleCallWindow=$staleCallWindow, " +
            "staleCallBehavior=$staleCallBehavior)"
    }

    public companion object {
        public val DEFAULT_CALL_TIMEOUT: Duration = 30.toDuration(DurationUnit.SECONDS)

        public val DEFAULT_STALE_CALL_WINDOW: Duration = 60.toDuration(DurationUnit.SECONDS)
    }
}
