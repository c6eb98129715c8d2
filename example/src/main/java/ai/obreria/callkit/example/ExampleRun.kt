/*
 * The companion's BeforeClass starts BackendStub and puts its address in a system property before
 * Robolectric creates ExampleApp. Without that property, ExampleApp's onCreate would fail its
 * checkNotNull. A collector started before any call gathers the events. After each step that
 * records service starts, runStartedServices runs those starts. The run prints its results and
 * makes no assertions, though single() still stops it unless exactly one notification is active.
 */
package ai.obreria.callkit.example

import ai.obreria.callkit.ObreriaCallKit
import ai.obreria.callkit.model.CallEvent
import ai.obreria.callkit.model.Caller
import ai.obreria.callkit.model.IncomingCallData
import ai.obreria.callkit.push.ObreriaMessagingService
import ai.obreria.callkit.stub.BackendStub
import ai.obreria.callkit.ui.compose.IncomingCallActivity
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs the example host app under Robolectric, its Android host here, against the backend stand-in:
 * register a device, start a call to it, hand the push that call makes to the messaging service (FCM
 * delivery is Google's service), open the call screen from the ringing notification, press Accept,
 * and print what the launcher activity read and the events seen on `callEvents`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ExampleRun {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val events = mutableListOf<CallEvent>()
        // An Unconfined collector runs each emission on the emitting thread, so events reach the
        // list as they are emitted, with no dispatcher to drain.
        CoroutineScope(Dispatchers.Unconfined).launch { ObreriaCallKit.callEvents.collect { events += it } }

        val call = IncomingCallData(
            callId = "call-42",
            title = "Video call",
            sender = Caller(uid = "alice", userName = "Alice"),
            callerId = "alice",
            receiverId = "bob",
        )
        // runBlocking waits on both calls against BackendStub; the device registered under "bob"
        // is the one the call then targets by username.
        runBlocking {
            println("Registered: " + ObreriaCallKit.registerDevice("bob", "fcm-token-of-bob"))
            println("Started: " + ObreriaCallKit.startCallByUsername("bob", call))
        }

        // The push is built locally from the call's data, with each JSON value turned into its
        // string content, since RemoteMessage data holds strings.
        val push = RemoteMessage.Builder("bob@fcm.googleapis.com")
            .setData(call.toDataJson().mapValues { it.value.jsonPrimitive.content })
            .build()
        // onMessageReceived is called directly on a built service instance, without running its
        // lifecycle.
        Robolectric.buildService(ObreriaMessagingService::class.java).get().onMessageReceived(push)
        runStartedServices(app)

        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val ringing = notifications.activeNotifications.single().notification
        println("Ringing: " + ringing.extras.getString("android.title"))
        Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(ringing.fullScreenIntent).savedIntent)
            .setup()
        compose.onNodeWithContentDescription("Accept").performClick()
        // waitForIdle lets the click's work finish before the recorded service starts are run.
        compose.waitForIdle()
        runStartedServices(app)

        // The activity started by the accept is built from its recorded intent, so the status text
        // it read can be printed.
        val launcher = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        println("Launcher read: " + launcher.get().status.text)
        println("Call events: " + events.joinToString { "${it.type} ${it.call.callId}" })
    }

    /** Android would run these service starts; Robolectric only records them. */
    @Suppress("UNCHECKED_CAST")
    private fun runStartedServices(app: Application) {
        // Idling first lets posted main-looper work record its service starts. The loop then runs
        // each start until none remain, including any recorded while earlier ones ran.
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val service = Class.forName(intent.component!!.className) as Class<Service>
            Robolectric.buildService(service, intent).create().startCommand(0, 1)
        }
    }

    companion object {
        private lateinit var backend: BackendStub

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            // The secret equals ExampleApp's default, since only the base URL is passed as a
            // property.
            backend = BackendStub("example-secret")
            System.setProperty(ExampleApp.BASE_URL_SETTING, backend.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = backend.close()
    }
}
