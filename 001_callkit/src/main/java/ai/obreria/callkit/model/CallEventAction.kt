/*
 * Maps each call action to a string value, with lookup from that string.
 */
package ai.obreria.callkit.model

enum class CallEventAction(val value: String) {
  ACCEPT("call-accept"),
  REJECT("call-reject"),
  TIMEOUT("call-timeout"),
  JOIN("call-join"),
  END("call-end"),
  ;

  companion object {
    /**
     * Matches exactly and case-sensitively, returning null when no entry has that value.
     */
    fun fromValue(value: String): CallEventAction? = entries.firstOrNull { it.value == value }
  }
}
