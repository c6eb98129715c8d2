package ai.obreria.callkit

import ai.obreria.callkit.CallKitTestSupport.app
import ai.obreria.callkit.CallKitTestSupport.call
import ai.obreria.callkit.CallKitTestSupport.data
import ai.obreria.callkit.CallKitTestSupport.lastEvent
import ai.obreria.callkit.CallKitTestSupport.message
import ai.obreria.callkit.CallKitTestSupport.ringing
import ai.obreria.callkit.CallKitTestSupport.runStartedServices
import ai.obreria.callkit.model.CallEventType
import ai.obreria.callkit.model.StaleCallBehavior
import ai.obreria.callkit.push.ObreriaMessagingService
import ai.obreria.callkit.ui.IncomingCallUi
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import com.google.firebase.messaging.RemoteMessage
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.time.Duration.Companion.seconds

/** A host's own call screen, following the [IncomingCallUi] contract. */
class HostCallActivity : Activity() {
    private var closer: AutoCloseable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val payload = IncomingCallUi.launchPayload(intent) ?: return finish()
        if (IncomingCallUi.isAcceptLaunch(intent)) {
            IncomingCallUi.acceptCall(this)
            return finish()
        }
        closer = IncomingCallUi.onCallClosed(this) { id -> if (id == null || id == payload.callId) finish() }
    }

    override fun onDestroy() {
        closer?.close()
        super.onDestroy()
    }
}

class HostMessagingService : ObreriaMessagingService() {
    val others = mutableListOf<RemoteMessage>()

    override fun onNonObreriaMessageReceived(message: RemoteMessage) {
        others += message
    }
}

@RunWith(RobolectricTestRunner::class)
class RingingJobsTest {

    @Before
    fun setUp() {
        IncomingCallUi.clearRegisteredActivity()
        initialize(StaleCallBehavior.MISSED_NOTIFICATION)
        // The ringing state is process-wide: end whatever an earlier test left ringing.
        ObreriaCallKit.endCall()
        runStartedServices()
    }

    private fun initialize(behavior: StaleCallBehavior) = ObreriaCallKit.initialize(
        app,
        ObreriaCallKitConfig("https://backend.invalid", "s", callTimeout = 30.seconds, staleCallBehavior = behavior),
    )

    private fun ring(callId: String = "call-1") {
        assertTrue(ObreriaCallKit.handleRemoteMessage(message(data(call(callId)))))
        runStartedServices()
    }

    private fun closedCallIds() = shadowOf(app).broadcastIntents
        .filter { it.action == "ai.obreria.callkit.action.CLOSE_UI" }
        .map { it.getStringExtra("ai.obreria.callkit.extra.CALL_ID") }

    @Test
    fun callPushRingsAndOtherMessagesReachTheHost() {
        val service = Robolectric.buildService(HostMessagingService::class.java).get()

        service.onMessageReceived(message(data(call())))
        runStartedServices()

        val notification = ringing()!!
        assertEquals("Ada", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Ada is calling", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("Decline", "Accept"), notification.actions.map { it.title.toString() })
        assertEquals(CallEventType.INCOMING, lastEvent().type)
        assertEquals("call-1", lastEvent().call.callId)

        service.onMessageReceived(message(mapOf("type" to "chat", "text" to "hi")))
        assertEquals(1, service.others.size)
    }

    @Test
    fun nestedTypeAndSenderJsonStringParse() {
        val nested = mapOf("type" to JsonObject(call("call-2", name = "Grace").toDataJson("t")).toString())
        assertTrue(ObreriaCallKit.handleRemoteMessage(message(nested)))
        runStartedServices()
        assertEquals("call-2", lastEvent().call.callId)
        assertEquals("Grace", lastEvent().call.callerDisplayName)
        assertEquals("u-1", lastEvent().call.sender.uid)

        assertFalse(ObreriaCallKit.handleRemoteMessage(message(mapOf("type" to """{"type":"chat"}"""))))
        assertFalse(ObreriaCallKit.handleRemoteMessage(message(emptyMap())))
    }

    @Test
    fun stalePushesFollowTheConfiguredBehavior() {
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val twoMinutesAgo = System.currentTimeMillis() - 120_000

        initialize(StaleCallBehavior.IGNORE)
        assertTrue(ObreriaCallKit.handleRemoteMessage(message(data(call()), sentTime = twoMinutesAgo)))
        runStartedServices()
        assertNull(ringing())
        assertEquals(0, manager.size())
        assertEquals(CallEventType.STALE, lastEvent().type)
        assertTrue(lastEvent().reason!!, lastEvent().reason!!.matches(Regex("stale: 1[12]\\ds old")))

        // No sentTime: the call's own timestamp, older than the window, decides.
        initialize(StaleCallBehavior.MISSED_NOTIFICATION)
        ObreriaCallKit.handleRemoteMessage(message(data(call()), sentTime = 0))
        runStartedServices()
        assertNull(ringing())
        val missed = manager.getNotification("obreria_missed_calls", "call-1".hashCode())
        assertEquals("Ada", missed.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(CallEventType.STALE, lastEvent().type)

        initialize(StaleCallBehavior.RING)
        ObreriaCallKit.handleRemoteMessage(message(data(call()), sentTime = twoMinutesAgo))
        runStartedServices()
        assertNotNull(ringing())
        assertEquals(CallEventType.INCOMING, lastEvent().type)
    }

    @Test
    fun notificationActionsAndTimeoutEndTheRingingCall() {
        val launcher = CallKitTestSupport.addLauncher()

        ring()
        ringing()!!.actions[1].actionIntent.send()
        runStartedServices()
        assertEquals(CallEventType.ACCEPTED, lastEvent().type)
        assertNull(ringing())
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(launcher, launch.component)
        assertEquals("call-1", ObreriaCallKit.consumeLaunchEvent(launch)!!.call.callId)

        ring()
        ringing()!!.actions[0].actionIntent.send()
        runStartedServices()
        assertEquals(CallEventType.DECLINED, lastEvent().type)
        assertNull(ringing())

        ring()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31))
        assertEquals(CallEventType.TIMED_OUT, lastEvent().type)
        assertNull(ringing())
        assertEquals(listOf("call-1", "call-1", "call-1"), closedCallIds().takeLast(3))
    }

    @Test
    fun endCallEndsOnlyTheMatchingOrAnyCall() {
        ring("call-1")
        ObreriaCallKit.endCall("other")
        runStartedServices()
        assertNotNull(ringing())
        assertEquals(CallEventType.INCOMING, lastEvent().type)

        ObreriaCallKit.endCall("call-1")
        runStartedServices()
        assertNull(ringing())
        assertEquals(CallEventType.ENDED, lastEvent().type)

        ring("call-2")
        ObreriaCallKit.endCall()
        runStartedServices()
        assertEquals(CallEventType.ENDED, lastEvent().type)
        assertEquals("call-2", lastEvent().call.callId)
        assertEquals(listOf("call-1", "call-2"), closedCallIds().takeLast(2))
    }

    @Test
    fun registeredCallScreenOpensAcceptsAndClosesWithTheCall() {
        CallKitTestSupport.addLauncher()
        IncomingCallUi.registerActivity(HostCallActivity::class.java)

        ring()
        val screenIntent = shadowOf(ringing()!!.fullScreenIntent).savedIntent
        assertEquals(HostCallActivity::class.java.name, screenIntent.component!!.className)
        val screen = Robolectric.buildActivity(HostCallActivity::class.java, screenIntent).setup().get()
        IncomingCallUi.declineCall(screen)
        runStartedServices()
        assertEquals(CallEventType.DECLINED, lastEvent().type)
        assertTrue(screen.isFinishing)

        // Accept on the notification opens the screen as an accept launch, and the screen accepts.
        ring()
        val acceptIntent = shadowOf(ringing()!!.actions[1].actionIntent).savedIntent
        assertTrue(IncomingCallUi.isAcceptLaunch(acceptIntent))
        Robolectric.buildActivity(HostCallActivity::class.java, acceptIntent).setup()
        runStartedServices()
        assertEquals(CallEventType.ACCEPTED, lastEvent().type)
        assertTrue(IncomingCallUi.isAcceptLaunch(shadowOf(app).nextStartedActivity))

        IncomingCallUi.clearRegisteredActivity()
        ring()
        assertNull(ringing()!!.fullScreenIntent)
    }

    @Test
    fun fullScreenIntentAccessOnSdk35() {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(manager.canUseFullScreenIntent(), ObreriaCallKit.canUseFullScreenIntent())

        assertTrue(ObreriaCallKit.openFullScreenIntentSettings())
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        assertTrue(settings.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
