package ai.obreria.callkit.model

/** How the SDK responds when a push arrives for a stale call. */
enum class StaleCallBehavior {
    /** Do nothing. */
    IGNORE,

    /** Post a missed-call notification instead of ringing. */
    MISSED_NOTIFICATION,

    /** Ring with the full call UI. */
    RING,
}
