/*
 * Shows the View-based incoming-call screen. show reads the launch payload and handles an accept
 * launch, then inflates the pulse or classic layout and binds it with the stored theme and the
 * accept and decline callbacks. onStart and onStop pair the close listener so it exists only while
 * the activity is started. onNewIntent replaces the intent and rebinds, so a newer call takes over
 * the screen.
 */
package ai.obreria.callkit.ui.views

import ai.obreria.callkit.ui.IncomingCallStyle
import ai.obreria.callkit.ui.IncomingCallUi
import ai.obreria.callkit.ui.views.internal.bindClassicCallView
import ai.obreria.callkit.ui.views.internal.bindPulseCallView
import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * The View incoming-call screen registered by [ObreriaViewCallUi.install], in the style and theme
 * given there. An accept launch from the notification accepts at once and shows nothing.
 */
class IncomingCallActivity : Activity() {
    private var shownCallId: String? = null
    private var closeListener: AutoCloseable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        show(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        show(intent)
    }

    override fun onStart() {
        super.onStart()
        // A null id closes any shown call; otherwise only a close for the id recorded in show
        // finishes this screen.
        closeListener = IncomingCallUi.onCallClosed(this) { id ->
            if (id == null || id == shownCallId) finish()
        }
    }

    override fun onStop() {
        closeListener?.close()
        closeListener = null
        super.onStop()
    }

    private fun show(intent: Intent) {
        // Without a payload there is nothing to show, so the activity finishes at once.
        val payload = IncomingCallUi.launchPayload(intent) ?: return finish()
        if (IncomingCallUi.isAcceptLaunch(intent)) {
            IncomingCallUi.acceptCall(this)
            return finish()
        }
        // Recorded before binding, so the close listener compares against the call now on screen.
        shownCallId = payload.callId
        val accept = { IncomingCallUi.acceptCall(this); finish() }
        val decline = { IncomingCallUi.declineCall(this); finish() }
        // Only PULSE picks the pulse layout; CLASSIC and AURORA both get the classic one.
        val pulse = ObreriaViewCallUi.style == IncomingCallStyle.PULSE
        val root = layoutInflater.inflate(if (pulse) R.layout.obreria_call_pulse else R.layout.obreria_call_classic, null)
        setContentView(root)
        // AURORA has no View layout and binds the classic one.
        if (pulse) {
            bindPulseCallView(root, payload, ObreriaViewCallUi.theme, accept, decline)
        } else {
            bindClassicCallView(root, payload, ObreriaViewCallUi.theme, accept, decline)
        }
    }
}
