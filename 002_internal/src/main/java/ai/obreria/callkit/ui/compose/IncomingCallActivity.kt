package ai.obreria.callkit.ui.compose

import ai.obreria.callkit.ui.IncomingCallUi
import ai.obreria.callkit.ui.compose.internal.IncomingCallScreen
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Full-screen incoming call, opened by the ringing notification once [ObreriaComposeCallUi.install]
 * has registered it. It closes when the call shown is accepted, declined or ended elsewhere.
 */
class IncomingCallActivity : ComponentActivity() {
    /**
     * Kept from the bound payload so the close callback can tell this call's close from another
     * call's.
     */
    private var callId: String? = null
    private var closed: AutoCloseable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bind(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later reads of `intent` see this launch rather than the
        // one that created the activity.
        setIntent(intent)
        bind(intent)
    }

    override fun onStart() {
        super.onStart()
        // Listens only between onStart and onStop. A null id closes whatever is shown; any other
        // call's id leaves the screen open.
        closed = IncomingCallUi.onCallClosed(this) { id -> if (id == null || id == callId) finish() }
    }

    override fun onStop() {
        closed?.close()
        closed = null
        super.onStop()
    }

    private fun bind(intent: Intent) {
        // Without a payload there is nothing to show, so the activity closes at once.
        val payload = IncomingCallUi.launchPayload(intent) ?: return finish()
        // A launch from the notification's Accept action accepts at once and shows nothing.
        if (IncomingCallUi.isAcceptLaunch(intent)) {
            IncomingCallUi.acceptCall(this)
            return finish()
        }
        callId = payload.callId
        setContent {
            IncomingCallScreen(
                payload = payload,
                style = ObreriaComposeCallUi.style,
                theme = ObreriaComposeCallUi.theme,
                onAccept = { IncomingCallUi.acceptCall(this); finish() },
                onDecline = { IncomingCallUi.declineCall(this); finish() },
            )
        }
    }
}
