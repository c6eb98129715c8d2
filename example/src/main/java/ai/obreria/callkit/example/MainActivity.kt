/*
 * Shows in one TextView the call event that consumeLaunchEvent returns for each delivered intent,
 * whether at creation or through onNewIntent; an intent that yields no event leaves the text as it
 * was.
 */
package ai.obreria.callkit.example

import ai.obreria.callkit.ObreriaCallKit
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

/** The host app's launcher: shows the accepted call that launched it, read once. */
class MainActivity : Activity() {
    lateinit var status: TextView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this)
        setContentView(status)
        // status must be assigned before this call, because show writes to that lateinit field.
        show(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        show(intent)
    }

    private fun show(intent: Intent) {
        val event = ObreriaCallKit.consumeLaunchEvent(intent) ?: return
        status.text = "${event.type}: ${event.call.callerDisplayName} (call ${event.call.callId})"
    }
}
