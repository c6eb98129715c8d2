/*
 * Connects a host-supplied incoming-call activity to the call service. The activity class is
 * stored in CallKitRuntime. The helpers read the JSON payload and launch source from intent
 * extras, send accept or decline actions to IncomingCallService, and listen for the close-UI
 * broadcast. Accepting sends the service a flag to skip the host launch, then relaunches the host
 * app itself with the payload tagged as an accept, which isAcceptLaunch detects.
 */
package ai.obreria.callkit.ui

import ai.obreria.callkit.internal.CallKitRuntime
import ai.obreria.callkit.internal.notification.IncomingCallService
import ai.obreria.callkit.model.IncomingCallPayload
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

object IncomingCallUi {
    @JvmStatic
    fun registerActivity(activityClass: Class<out Activity>) {
        // The class is stored in shared runtime state, so a later registration replaces any
        // earlier one.
        CallKitRuntime.incomingCallActivity = activityClass
    }

    @JvmStatic
    fun clearRegisteredActivity() {
        CallKitRuntime.incomingCallActivity = null
    }

    @JvmStatic
    fun launchPayload(intent: Intent): IncomingCallPayload? {
        val encoded = intent.getStringExtra("ai.obreria.callkit.extra.PAYLOAD")
        if (encoded.isNullOrBlank()) {
            return null
        }
        // Any parse or mapping failure yields null, the same result as a missing or blank extra.
        return runCatching {
            IncomingCallPayload.fromMap(Json.parseToJsonElement(encoded).jsonObject)
        }.getOrNull()
    }

    @JvmStatic
    fun isAcceptLaunch(intent: Intent): Boolean =
        intent.getStringExtra("ai.obreria.callkit.extra.ACTION_SOURCE") == "accept"

    @JvmStatic
    fun acceptCall(activity: Activity) {
        // The skip flag goes with the accept because the host launch happens right after, using
        // this activity's own payload extra.
        activity.startService(
            Intent(activity, IncomingCallService::class.java)
                .setAction("ai.obreria.callkit.action.ACCEPT")
                .putExtra("ai.obreria.callkit.extra.SKIP_HOST_LAUNCH", true)
        )
        launchHostApp(activity, activity.intent.getStringExtra("ai.obreria.callkit.extra.PAYLOAD"))
    }

    @JvmStatic
    fun declineCall(context: Context) {
        context.startService(
            Intent(context, IncomingCallService::class.java)
                .setAction("ai.obreria.callkit.action.DECLINE")
        )
    }

    @JvmStatic
    fun onCallClosed(context: Context, onClosed: (String?) -> Unit): AutoCloseable {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                onClosed(intent?.getStringExtra("ai.obreria.callkit.extra.CALL_ID"))
            }
        }
        // The receiver is not exported, so only broadcasts from this app reach onClosed; it stays
        // registered until the returned handle is closed.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter("ai.obreria.callkit.action.CLOSE_UI"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        return AutoCloseable { context.unregisterReceiver(receiver) }
    }

    // Brings the host app to the front, forwarding the call payload marked as an accept launch.
    internal fun launchHostApp(context: Context, payload: String?) {
        // Returns silently when the package has no launcher activity, so nothing is started.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        launch.addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
        )
        launch.putExtra(
            "ai.obreria.callkit.extra.PAYLOAD",
            payload
        )
        // isAcceptLaunch checks this marker; the payload put above may be null, which
        // launchPayload then treats as absent.
        launch.putExtra(
            "ai.obreria.callkit.extra.ACTION_SOURCE",
            "accept"
        )
        context.startActivity(launch)
    }
}
