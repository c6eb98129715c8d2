/*
 * Lists the kinds of call event, from incoming through stale.
 */
package ai.obreria.callkit.model

enum class CallEventType {
  INCOMING,
  ACCEPTED,
  DECLINED,
  ENDED,
  TIMED_OUT,
  STALE,
}
