/*
 * Robolectric tests for the Compose IncomingCallActivity, run end to end. ring initializes the kit
 * and installs the Compose UI with a style and theme. It then feeds a push to handleRemoteMessage,
 * runs the service that push starts, and returns the ringing notification's full-screen intent,
 * which each test launches the activity with. Clicks go through IncomingCallUi, and the service
 * start they record is run before the last callEvents entry is read.
 */
package ai.obreria.callkit.ui.compose

import ai.obreria.callkit.ObreriaCallKit
import ai.obreria.callkit.ObreriaCallKitConfig
import ai.obreria.callkit.model.CallEventType
import ai.obreria.callkit.model.Caller
import ai.obreria.callkit.model.IncomingCallData
import ai.obreria.callkit.ui.IncomingCallStyle
import ai.obreria.callkit.ui.ObreriaCallTheme
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val host = ComponentName(app, "ai.obreria.host.MainActivity")
    /**
     * Custom labels show that the screen takes its text from the theme. The buttons' content
     * descriptions carry the same labels, and the clicks below find the buttons by them.
     */
    private val theme = ObreriaCallTheme(acceptLabel = "Answer", declineLabel = "Hang up")

    @Test
    fun eachStyleShowsTheCallAndAcceptAnswersItAndOpensTheHost() {
        // The host is registered with a launcher filter so the accept can resolve and start it, as
        // the check on nextStartedActivity expects.
        shadowOf(app.packageManager).addActivityIfNotPresent(host)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            host,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        // Each pass calls ring again, which re-initializes the kit and reinstalls the UI with that
        // style. The pass destroys its activity at the end, so the next style is checked on a
        // fresh screen.
        for (style in IncomingCallStyle.entries) {
            val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, ring(style, "c-$style")).setup()
            for (text in listOf("Ana Ruiz", "Team sync", "Join the standup", "Answer", "Hang up")) {
                compose.onNodeWithText(text).assertExists()
            }
            compose.onNodeWithContentDescription("Answer").performClick()
            assertTrue(screen.get().isFinishing)
            // Robolectric only records the service start made by the accept; running it is what
            // puts ACCEPTED into callEvents.
            runStartedService()
            assertEquals(CallEventType.ACCEPTED, ObreriaCallKit.callEvents.replayCache.last().type)
            assertEquals(host, shadowOf(app).nextStartedActivity.component)
            screen.pause().stop().destroy()
        }
    }

    @Test
    fun declineGivesDeclinedAndOnlyTheShownCallsCloseFinishes() {
        val declined = Robolectric.buildActivity(IncomingCallActivity::class.java, ring(IncomingCallStyle.PULSE, "c1")).setup()
        compose.onNodeWithContentDescription("Hang up").performClick()
        assertTrue(declined.get().isFinishing)
        runStartedService()
        assertEquals(CallEventType.DECLINED, ObreriaCallKit.callEvents.replayCache.last().type)
        declined.pause().stop().destroy()

        // This half checks the id filter in onCallClosed: a CLOSE_UI broadcast for another id
        // leaves the screen open, and one for c2 finishes it.
        val shown = Robolectric.buildActivity(IncomingCallActivity::class.java, ring(IncomingCallStyle.CLASSIC, "c2")).setup()
        app.sendBroadcast(closeUi().putExtra("ai.obreria.callkit.extra.CALL_ID", "other"))
        // Idling the main looper delivers the broadcast to the listener registered in onStart.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shown.get().isFinishing)
        app.sendBroadcast(closeUi().putExtra("ai.obreria.callkit.extra.CALL_ID", "c2"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown.get().isFinishing)
    }

    private fun closeUi() = Intent("ai.obreria.callkit.action.CLOSE_UI").setPackage(app.packageName)

    private fun ring(style: IncomingCallStyle, callId: String): Intent {
        ObreriaCallKit.initialize(app, ObreriaCallKitConfig("https://backend.test", "secret"))
        ObreriaComposeCallUi.install(style, theme)
        val data = IncomingCallData(callId, "Team sync", "Join the standup", Caller("u1", userName = "Ana Ruiz"))
            .toDataJson().mapValues { it.value.jsonPrimitive.content }
        ObreriaCallKit.handleRemoteMessage(RemoteMessage.Builder("x@fcm.googleapis.com").setData(data).build())
        runStartedService()
        // The notification is looked up by that id, and its full-screen intent's saved Intent is
        // what launches the activity.
        val ringing = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(0x0B3E)
        return shadowOf(ringing.fullScreenIntent).savedIntent
    }

    @Suppress("UNCHECKED_CAST")
    private fun runStartedService() {
        val intent = shadowOf(app).nextStartedService
        // The class comes from the recorded intent's component; the unchecked cast holds only when
        // that class extends Service, and a null component throws.
        val service = Class.forName(intent.component!!.className) as Class<Service>
        Robolectric.buildService(service, intent).create().startCommand(0, 1)
    }
}
