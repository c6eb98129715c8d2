/*
 * Robolectric tests for the View IncomingCallActivity. ring initializes the kit and installs the
 * View UI with a style and a theme of seven distinct colors and custom labels. It then delivers a
 * push through handleRemoteMessage, runs the started service, and builds the activity from the
 * ringing notification's full-screen intent. assertBound checks that each view took its value from
 * the payload or the theme. The tests then press a button or end the call and read the last event
 * on callEvents.
 */
package ai.obreria.callkit.ui.views

import ai.obreria.callkit.ObreriaCallKit
import ai.obreria.callkit.ObreriaCallKitConfig
import ai.obreria.callkit.model.CallEventType
import ai.obreria.callkit.model.Caller
import ai.obreria.callkit.model.IncomingCallData
import ai.obreria.callkit.ui.IncomingCallStyle
import ai.obreria.callkit.ui.ObreriaCallTheme
import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every color differs, so a color read back can only match if it came from the matching theme
     * field; the last two arguments are the accept and decline labels.
     */
    private val theme = ObreriaCallTheme(
        0xFF010101.toInt(), 0xFF020202.toInt(), 0xFF030303.toInt(), 0xFF040404.toInt(),
        0xFF050505.toInt(), 0xFF060606.toInt(), 0xFF070707.toInt(), "Take", "Drop",
    )

    private fun ring(style: IncomingCallStyle): Activity {
        ObreriaCallKit.initialize(app, ObreriaCallKitConfig("https://backend.test", "secret"))
        ObreriaViewCallUi.install(style, theme)
        val data = IncomingCallData("call-1", "Team sync", "Join now", Caller("u1", userName = "ada")).toDataJson()
        val message = RemoteMessage.Builder("x@fcm.googleapis.com").setData(data.mapValues { it.value.jsonPrimitive.content })
        // The assertion requires handleRemoteMessage to report the push as handled before the
        // notification is looked up.
        assertTrue(ObreriaCallKit.handleRemoteMessage(message.build()))
        runStartedService()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(0x0B3E)
        val intent = shadowOf(notification.fullScreenIntent).savedIntent
        return Robolectric.buildActivity(IncomingCallActivity::class.java, intent).setup().get()
    }

    private fun runStartedService() {
        val intent = shadowOf(app).nextStartedService
        val service = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
        Robolectric.buildService(service, intent).create().startCommand(0, 1)
        // Idling after the start lets work posted to the main looper during it run before the
        // caller checks state.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun lastEvent() = ObreriaCallKit.callEvents.replayCache.last().type

    private fun assertBound(activity: Activity, backgroundColors: List<Int>) {
        fun text(id: Int) = activity.requireViewById<TextView>(id)
        fun fill(id: Int) = (activity.requireViewById<View>(id).background as GradientDrawable).color!!.defaultColor
        // The first child of android.R.id.content is the inflated layout root, whose gradient
        // background holds the two background colors.
        val root = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // The order of the colors depends on the layout: classic runs start to end and pulse runs
        // end to start, as the two callers pass them.
        assertEquals(backgroundColors, (root.background as GradientDrawable).colors!!.toList())
        assertEquals("ada", text(R.id.obreria_caller_name).text.toString())
        // The initial is expected upper-case even though the name in the payload is lower-case.
        assertEquals("A", text(R.id.obreria_avatar_initial).text.toString())
        assertEquals("Team sync", text(R.id.obreria_call_title).text.toString())
        assertEquals("Join now", text(R.id.obreria_call_body).text.toString())
        assertEquals("Take", text(R.id.obreria_accept_label).text.toString())
        assertEquals("Drop", text(R.id.obreria_decline_label).text.toString())
        assertEquals(theme.primaryTextColor, text(R.id.obreria_caller_name).currentTextColor)
        assertEquals(theme.secondaryTextColor, text(R.id.obreria_call_body).currentTextColor)
        assertEquals(theme.avatarBackgroundColor, fill(R.id.obreria_avatar))
        assertEquals(theme.acceptButtonColor, fill(R.id.obreria_accept_button))
        assertEquals(theme.declineButtonColor, fill(R.id.obreria_decline_button))
    }

    @Test
    fun classicBindsTheCallAndAcceptLaunchesTheHostApp() {
        val host = ComponentName(app, "host.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(host)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            host, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        val activity = ring(IncomingCallStyle.CLASSIC)
        assertBound(activity, listOf(theme.backgroundStartColor, theme.backgroundEndColor))

        activity.requireViewById<View>(R.id.obreria_accept_button).performClick()
        runStartedService()
        assertEquals(CallEventType.ACCEPTED, lastEvent())
        // Accepting is expected to start the host's launcher activity, which the launcher filter
        // registered above makes resolvable.
        assertEquals(host, shadowOf(app).nextStartedActivity.component)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pulseBindsTheCallWithRingsAndDeclineGivesDeclined() {
        val activity = ring(IncomingCallStyle.PULSE)
        assertBound(activity, listOf(theme.backgroundEndColor, theme.backgroundStartColor))
        // The rings view must be attached, since PulseRingsView animates only while attached to a
        // window.
        assertTrue(activity.requireViewById<View>(R.id.obreria_pulse_rings).isAttachedToWindow)

        activity.requireViewById<View>(R.id.obreria_decline_button).performClick()
        runStartedService()
        assertEquals(CallEventType.DECLINED, lastEvent())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closeUiFinishesOnlyForTheShownCall() {
        val activity = ring(IncomingCallStyle.AURORA)
        // requireViewById throws when the id is absent, so this confirms that AURORA still bound a
        // layout.
        activity.requireViewById<View>(R.id.obreria_caller_name)
        // A close broadcast for a different call id must leave the screen open.
        app.sendBroadcast(Intent("ai.obreria.callkit.action.CLOSE_UI").setPackage(app.packageName)
            .putExtra("ai.obreria.callkit.extra.CALL_ID", "other-call"))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)

        // Ending the shown call through the kit must close the screen once its service start has
        // run, with ENDED as the last event.
        ObreriaCallKit.endCall("call-1")
        runStartedService()
        assertEquals(CallEventType.ENDED, lastEvent())
        assertTrue(activity.isFinishing)
    }
}
