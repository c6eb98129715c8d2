/*
 * Pairs a call event type with its incoming-call payload and an optional reason.
 */
package ai.obreria.callkit.model

data class CallEvent(
  val type: CallEventType,
  val call: IncomingCallPayload,
  val reason: String? = null,
)
