package ai.obreria.callkit.internal.notification

import ai.obreria.callkit.model.IncomingCallPayload
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat

/** Posts a dismissible missed-call notification for a call that arrived too late to ring. */
internal object MissedCallNotifier {
    private const val CHANNEL_ID = "obreria_missed_calls"

    fun show(context: Context, payload: IncomingCallPayload) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Missed calls", NotificationManager.IMPORTANCE_DEFAULT),
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_missed)
            .setContentTitle("Missed call")
            .setContentText(payload.callerDisplayName)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setAutoCancel(true)
            .build()
        manager.notify(CHANNEL_ID, payload.callId.hashCode(), notification)
    }
}
