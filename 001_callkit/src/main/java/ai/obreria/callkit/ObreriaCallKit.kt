package ai.obreria.callkit

import ai.obreria.callkit.internal.CallKitRuntime
import ai.obreria.callkit.internal.event.LaunchCallEvents
import ai.obreria.callkit.internal.notification.IncomingCallService
import ai.obreria.callkit.internal.notification.MissedCallNotifier
import ai.obreria.callkit.internal.push.CallFreshness
import ai.obreria.callkit.internal.push.PushPayloadParser
import ai.obreria.callkit.internal.storage.FallbackConfig
import ai.obreria.callkit.internal.storage.FallbackConfigStore
import ai.obreria.callkit.internal.storage.SentEventCache
import ai.obreria.callkit.model.CallEvent
import ai.obreria.callkit.model.CallEventAction
import ai.obreria.callkit.model.CallEventType
import ai.obreria.callkit.model.ObreriaConfigName
import ai.obreria.callkit.model.ObreriaPlatform
import ai.obreria.callkit.model.DeviceTokenRecord
import ai.obreria.callkit.model.IncomingCallData
import ai.obreria.callkit.model.IncomingCallPayload
import ai.obreria.callkit.model.PushResult
import ai.obreria.callkit.model.StaleCallBehavior

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Facade for the Obreria Call Kit Android package.
 *
 * Call [initialize] once from [android.app.Application.onCreate], forward FCM messages through
 * [handleRemoteMessage] from your `FirebaseMessagingService`, and use the backend helpers for
 * token management and call notification triggers.
 *
 * Kotlin consumers use the functions directly; Java consumers can call the `@JvmStatic` entry
 * points (e.g. `ObreriaCallKit.initialize(...)`).
 */
object ObreriaCallKit {

    /**
     * Initializes the package. Call once from your [android.app.Application.onCreate].
     */
    @JvmStatic
    fun initialize(context: Context, config: ObreriaCallKitConfig) {
        // The handler captures this config's call timeout, so calling initialize again replaces
        // both the runtime config and the handler.
        CallKitRuntime.initialize(context, config)
        // Route incoming pushes through the full-screen ringing service, using the configured call timeout.
        CallKitRuntime.onIncomingCall = { payload ->
            IncomingCallService.showIncomingCall(CallKitRuntime.requireContext(), payload, config.callTimeout)
        }
    }

    /**
     * Whether the app can use the full-screen intent that wakes the device and opens the
     * full-screen incoming-call UI. Android 14 (API 34) introduced `USE_FULL_SCREEN_INTENT` as
     * a user-grantable special app access: on API < 34 it is install-time and always granted, so
     * this returns `true`; on API 34+ it reflects the current grant. Without this, the full-screen
     * ring notification is silently suppressed and only a heads-up banner can show. Call
     * [openFullScreenIntentSettings] to let the user grant it when this returns `false`.
     */
    @JvmStatic
    fun canUseFullScreenIntent(): Boolean {
        // Throws before the version check if the runtime has no context, even on versions where
        // the result would be true.
        val context = CallKitRuntime.requireContext()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        return (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .canUseFullScreenIntent()
    }

    /**
     * Opens the system "Full screen notifications" settings screen for this app so the user can
     * grant [canUseFullScreenIntent]. Returns `true` if the intent could be launched. No-op `false`
     * on API < 34 (the permission is always granted below 34).
     */
    @JvmStatic
    fun openFullScreenIntentSettings(): Boolean {
        val context = CallKitRuntime.requireContext()
        // Below API 34 there is no per-app settings screen for this access, so nothing is launched
        // and false is returned even though the access is held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false
        val intent = Intent(
            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            Uri.parse("package:${context.packageName}"),
        )
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Any failure to start the settings activity, such as no handler on the device, is
        // reported as false instead of propagating to the caller.
        return try {
            context.startActivity(intent)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Application-wide stream of call lifecycle events. Collect it from an `Activity`/ViewModel
     * whenever a call screen is on screen. When the app is launched from a call action, also check
     * [consumeLaunchEvent] on the launch intent.
     */
    @JvmStatic
    val callEvents: SharedFlow<CallEvent>
        get() = CallKitRuntime.callEventBus.events

    /** See [callEvents] and [ai.obreria.callkit.internal.event.LaunchCallEvents.consume]. */
    @JvmStatic
    fun consumeLaunchEvent(intent: Intent): CallEvent? = LaunchCallEvents.consume(intent)

    // ---------------------------------------------------------------------------------------------
    // Backend-assisted helpers
    // ---------------------------------------------------------------------------------------------

    /** Upserts the device token in the trusted backend for [username] (the host app's user id). */
    @JvmStatic
    suspend fun registerDevice(username: String, fcmToken: String): DeviceTokenRecord? =
        CallKitRuntime.backendClient().registerDeviceToken(username, fcmToken, ObreriaPlatform.ANDROID)

    /** Defaults to the ANDROID platform; use the [platform] overload for explicit control. */
    @JvmStatic
    @JvmOverloads
    suspend fun getRegisteredDevice(
        username: String,
        platform: ObreriaPlatform = ObreriaPlatform.ANDROID,
    ): DeviceTokenRecord? = CallKitRuntime.backendClient().getDeviceToken(username, platform)

    /** Starts a call by username, using [call] for the notification payload. */
    @JvmStatic
    @JvmOverloads
    suspend fun startCallByUsername(
        username: String,
        call: IncomingCallData,
        message: String = call.body,
    ): PushResult = CallKitRuntime.backendClient()
        .triggerNotificationByUsername(username, call, message, ObreriaConfigName.PROD)

    /** Starts a call by FCM/APNs token, using [call] for the notification payload. */
    @JvmStatic
    @JvmOverloads
    suspend fun startCallByToken(
        token: String,
        platform: ObreriaPlatform,
        call: IncomingCallData,
        message: String = call.body,
    ): PushResult = CallKitRuntime.backendClient()
        .triggerNotificationByToken(token, platform, call, message, ObreriaConfigName.PROD)

    // ---------------------------------------------------------------------------------------------
    // Call notification controls
    // ---------------------------------------------------------------------------------------------

    /** Ends the currently (or specified) displayed incoming-call notification. */
    @JvmStatic
    @JvmOverloads
    fun endCall(callId: String? = null) {
        IncomingCallService.endCall(CallKitRuntime.requireContext(), callId)
    }

    // ---------------------------------------------------------------------------------------------
    // Download-mode meeting lifecycle events
    // ---------------------------------------------------------------------------------------------

    /**
     * Best-effort meeting lifecycle event to the trusted backend. See
     * [ai.obreria.callkit.internal.network.BackendClient.sendCallEvent] for the endpoint/body.
     *
     * Errors surface as exceptions — wrap non-critical sends in `runCatching`. **Deduped by
     * default** — once a given [action] has actually been delivered for a given [meetingUid] this
     * silently no-ops, so it's safe to call defensively. Use [clearSentCallEventCache] to reset.
     *
     * @param meetingUid Server-generated meeting UID (`VideoCallInfo.id`) associated with [action].
     * @param metadata Optional event metadata sent under JSON `metadata`.
     */
    @JvmStatic
    @JvmOverloads
    suspend fun sendCallEvent(
        meetingUid: String,
        action: CallEventAction,
        metadata: Map<String, String>? = null,
    ) {
        require(meetingUid.isNotBlank()) { "meetingUid must not be blank" }
        // Dedup state is keyed by meeting UID and action value, so the same action for a different
        // meeting is still sent.
        val cache = SentEventCache(CallKitRuntime.requireContext())
        // Dedup: skip if this action has already been delivered for this meeting.
        if (cache.wasSent(meetingUid, action.value)) return
        // If this call throws, markSent is never reached, so a failed delivery stays eligible for
        // a retry on the next call.
        CallKitRuntime.backendClient().sendCallEvent(
            meetingUid,
            action,
            metadata?.let { JsonObject(it.mapValues { entry -> JsonPrimitive(entry.value) }) },
        )
        // Marked only after the backend call returns, so the cache records delivered events and
        // not attempted ones.
        cache.markSent(meetingUid, action.value)
    }

    /**
     * Arms durable fallback event routing for the given [actions], storing the backend
     * configuration needed to post them. An empty set clears the stored configuration.
     *
     * @param metadata Optional event metadata copied into every fallback POST body.
     */
    @JvmStatic
    @JvmOverloads
    fun configureCallEventFallback(
        actions: Set<CallEventAction>,
        metadata: Map<String, String>? = null,
    ) {
        val context = CallKitRuntime.requireContext()
        // An empty set means disarm: the stored configuration is removed and requireConfig is
        // never consulted.
        if (actions.isEmpty()) {
            FallbackConfigStore(context).clear()
            return
        }
        val config = CallKitRuntime.requireConfig()
        // The base URL and secret are copied from the current config at this moment; later changes
        // to the runtime config are not reflected until this is called again.
        FallbackConfigStore(context).save(
            FallbackConfig(
                baseUrl = config.baseUrl,
                secret = config.secret,
                actions = actions.map { it.value }.toSet(),
                metadataJson = JsonObject(metadata.orEmpty().mapValues { JsonPrimitive(it.value) })
                    .toString(),
            ),
        )
    }

    /** Disables and clears persisted fallback assignments. */
    @JvmStatic
    fun clearCallEventFallback() {
        FallbackConfigStore(CallKitRuntime.requireContext()).clear()
    }

    /** Clears the per-meeting dedup cache for [sendCallEvent] (e.g. on logout). */
    @JvmStatic
    fun clearSentCallEventCache() {
        SentEventCache(CallKitRuntime.requireContext()).clear()
    }

    // ---------------------------------------------------------------------------------------------
    // Push ingestion
    // ---------------------------------------------------------------------------------------------

    /**
     * Forwards an FCM [RemoteMessage] from your Firebase messaging service. Returns `true` when
     * the message was a Obreria call payload and was handled by the package. Returns `false` for
     * non-call / non-Obreria messages — your own FCM handling then runs as usual.
     *
     * The call freshness policy is enforced here: stale calls are handled according to the
     * configured [StaleCallBehavior].
     */
    @JvmStatic
    fun handleRemoteMessage(message: RemoteMessage): Boolean {
        // Messages that the parser does not recognise are left for the host app's own FCM
        // handling.
        val payload = PushPayloadParser.parse(message.data) ?: return false
        val config = CallKitRuntime.config
        // Placement time may be null; staleReason then omits the age.
        val placedAt = CallFreshness.placedAtMillis(message.sentTime, payload)
        // Without a config, freshness is never checked and every parsed call rings.
        val stale = config != null &&
            CallFreshness.isStale(placedAt, System.currentTimeMillis(), config.staleCallWindow)
        // The RING behavior deliberately lets stale calls through to the normal incoming-call
        // path.
        if (stale && config.staleCallBehavior != StaleCallBehavior.RING) {
            handleStaleCall(payload, config.staleCallBehavior, placedAt)
            // A stale call still counts as handled, so the host app does not process it as an
            // ordinary message.
            return true
        }
        CallKitRuntime.onIncomingCall(payload)
        return true
    }

    private fun handleStaleCall(payload: IncomingCallPayload, behavior: StaleCallBehavior, placedAtMillis: Long?) {
        // Every non-RING behavior emits a STALE event; only MISSED_NOTIFICATION also posts a
        // notification.
        if (behavior == StaleCallBehavior.MISSED_NOTIFICATION) {
            // Only shown when an application context is available.
            CallKitRuntime.appContext?.let { MissedCallNotifier.show(it, payload) }
        }
        CallKitRuntime.emitCallEvent(CallEvent(CallEventType.STALE, payload, staleReason(placedAtMillis)))
    }

    /**
     * Integer division truncates the age, e.g. a call placed 45,900 ms ago gives "stale: 45s old";
     * with no placement time the reason is just "stale".
     */
    private fun staleReason(placedAtMillis: Long?): String =
        "stale" + (placedAtMillis?.let { ": ${(System.currentTimeMillis() - it) / MILLIS_PER_SECOND}s old" } ?: "")

    private const val MILLIS_PER_SECOND = 1000L
}
