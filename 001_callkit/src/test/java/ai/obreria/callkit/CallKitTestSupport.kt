package ai.obreria.callkit

import ai.obreria.callkit.internal.notification.IncomingCallService
import ai.obreria.callkit.model.CallEvent
import ai.obreria.callkit.model.Caller
import ai.obreria.callkit.model.IncomingCallData
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the 001 tests share: the app, a call push, and running the services Android would start. */
internal object CallKitTestSupport {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun call(callId: String = "call-1", name: String = "Ada") = IncomingCallData(
        callId = callId,
        title = "Video call",
        body = "Ada is calling",
        sender = Caller(uid = "u-1", userName = name),
        callerId = "u-1",
        receiverId = "u-2",
    )

    fun data(call: IncomingCallData, timestamp: String = "2026-01-01T00:00:00Z"): Map<String, String> =
        call.toDataJson(timestamp).mapValues { it.value.jsonPrimitive.content }

    fun message(data: Map<String, String>, sentTime: Long = System.currentTimeMillis()): RemoteMessage =
        RemoteMessage(Bundle().apply {
            data.forEach { (key, value) -> putString(key, value) }
            putLong("google.sent_time", sentTime)
        })

    /** Runs every service start that Android would have delivered, as Android delivers it. */
    fun runStartedServices() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            Robolectric.buildService(IncomingCallService::class.java, intent).create().startCommand(0, 1)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun ringing(): Notification? =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(0x0B3E)

    fun lastEvent(): CallEvent = ObreriaCallKit.callEvents.replayCache.last()

    /** Gives the app a launcher activity, so an accept can bring the host app to the front. */
    fun addLauncher(): ComponentName {
        val launcher = ComponentName(app, "ai.obreria.callkit.HostLauncher")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        return launcher
    }
}
