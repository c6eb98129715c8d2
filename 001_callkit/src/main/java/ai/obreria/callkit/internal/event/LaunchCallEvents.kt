package ai.obreria.callkit.internal.event

import ai.obreria.callkit.model.CallEvent
import ai.obreria.callkit.model.CallEventType
import ai.obreria.callkit.internal.notification.IncomingCallService
import ai.obreria.callkit.ui.IncomingCallUi
import android.content.Intent

/**
 * Reads, once, the accept hand-off that an accepted call puts on the host app's launch intent.
 */
internal object LaunchCallEvents {
    fun consume(intent: Intent): CallEvent? {
        if (!IncomingCallUi.isAcceptLaunch(intent)) return null
        val payload = IncomingCallUi.launchPayload(intent)
        // Both extras go, so the same intent read again (a rotation, a second call) gives null.
        intent.removeExtra(IncomingCallService.EXTRA_PAYLOAD)
        intent.removeExtra(IncomingCallService.EXTRA_ACTION_SOURCE)
        return payload?.let { CallEvent(CallEventType.ACCEPTED, it) }
    }
}
