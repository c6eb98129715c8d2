/*
 * Decides whether a call event should go out on the fallback path and, if so, schedules a
 * background job to send it. The entry point loads the stored fallback config and drops events
 * whose action is not configured, whose call id is blank or that the sent-event cache already
 * holds. It then packs the meeting uid, action and enriched metadata JSON into input data for
 * FallbackWebhookWorker, and enqueues unique work keyed by call and action.
 */
package ai.obreria.callkit.internal.webhook

import ai.obreria.callkit.internal.storage.FallbackConfig
import ai.obreria.callkit.internal.storage.FallbackConfigStore
import ai.obreria.callkit.internal.storage.SentEventCache
import ai.obreria.callkit.model.CallEventAction
import ai.obreria.callkit.model.IncomingCallPayload
import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Enqueues a one-shot WorkManager request that reports a call event to the backend.
 *
 * WorkManager supplies the network-availability constraint and exponential-backoff retry.
 */
object FallbackWebhookDispatcher {

    /**
     * The first attempt runs 1,500 ms after enqueueing, and retries back off exponentially from
     * 15,000 ms.
     */
    private const val DISPATCH_DELAY_MS = 1_500L
    private const val BACKOFF_DELAY_MS = 15_000L

    fun enqueueIfEnabled(context: Context, payload: IncomingCallPayload, action: CallEventAction) {
        val config = FallbackConfigStore(context).load() ?: return
        // Returns silently when no config is stored or the action is not listed in it.
        if (action.value !in config.actions) return

        val meetingUid = payload.callId
        if (meetingUid.isBlank()) return
        // Skips scheduling when the event is already recorded as delivered; the worker checks the
        // cache again before sending.
        if (SentEventCache(context).wasSent(meetingUid, action.value)) return

        val inputData = workDataOf(
            FallbackWebhookWorker.KEY_MEETING_UID to meetingUid,
            FallbackWebhookWorker.KEY_ACTION to action.value,
            FallbackWebhookWorker.KEY_METADATA_JSON to buildMetadata(payload, config).toString(),
        )

        val request = OneTimeWorkRequestBuilder<FallbackWebhookWorker>()
            .setInputData(inputData)
            .setInitialDelay(DISPATCH_DELAY_MS, TimeUnit.MILLISECONDS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, BACKOFF_DELAY_MS, TimeUnit.MILLISECONDS)
            .build()

        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            uniqueWorkName(meetingUid, action.value),
            ExistingWorkPolicy.KEEP, // never re-enqueue a webhook already scheduled/in-flight for this (call, action)
            request,
        )
    }

    /**
     * Uses the same "uid::action" shape as the sent-event cache key, so meetingUid "m1" with
     * action "a" gives "obreria_call_event_m1::a".
     */
    internal fun uniqueWorkName(meetingUid: String, action: String): String =
        "obreria_call_event_$meetingUid::$action"

    private fun buildMetadata(payload: IncomingCallPayload, config: FallbackConfig): JsonObject {
        // Malformed or non-object metadata JSON falls back to an empty object instead of throwing.
        val configured = runCatching {
            Json.parseToJsonElement(config.metadataJson).jsonObject
        }.getOrDefault(JsonObject(emptyMap()))

        val enriched = configured.toMutableMap()
        payload.callerId?.takeIf { it.isNotBlank() }?.let { enriched["caller_id"] = JsonPrimitive(it) }
        payload.receiverId?.takeIf { it.isNotBlank() }?.let { enriched["receiver_id"] = JsonPrimitive(it) }
        payload.callTimestamp?.takeIf { it.isNotBlank() }?.let { enriched["call_timestamp"] = JsonPrimitive(it) }
        // Payload fields replace configured keys of the same name, and these two keys are written
        // last, so they replace any configured values.
        enriched["delivery_mode"] = JsonPrimitive("fallback")
        enriched["platform"] = JsonPrimitive("android")
        return JsonObject(enriched)
    }
}
