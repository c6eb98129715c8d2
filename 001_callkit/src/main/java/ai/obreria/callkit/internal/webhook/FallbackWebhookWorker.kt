package ai.obreria.callkit.internal.webhook

import ai.obreria.callkit.ObreriaBackendException
import ai.obreria.callkit.ObreriaCallKitConfig
import ai.obreria.callkit.internal.network.BackendClient
import ai.obreria.callkit.internal.storage.FallbackConfigStore
import ai.obreria.callkit.internal.storage.SentEventCache
import ai.obreria.callkit.model.CallEventAction
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Performs the actual backend report. Backend errors with a 5xx status and other exceptions are
 * retried (per WorkManager's backoff policy) up to [MAX_RETRIES] times; any other backend error fails.
 */
class FallbackWebhookWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        // Missing or unknown input can never succeed, so it fails without retrying.
        val meetingUid = inputData.getString(KEY_MEETING_UID) ?: return Result.failure()
        val actionValue = inputData.getString(KEY_ACTION) ?: return Result.failure()
        val action = CallEventAction.fromValue(actionValue) ?: return Result.failure()
        val metadata = inputData.getString(KEY_METADATA_JSON)
            ?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() }

        val sentCache = SentEventCache(applicationContext)
        // A checked duplicate counts as success so that a second run caused by a race does not
        // report the event again.
        if (sentCache.wasSent(meetingUid, actionValue)) return Result.success()

        val config = FallbackConfigStore(applicationContext).load()
            // Config was cleared before this ran — nothing to send to anymore.
            ?: return Result.success()

        val client = backendClientFactory(
            ObreriaCallKitConfig(
                config.baseUrl,
                config.secret,
            ),
        )
        return try {
            client.sendCallEvent(meetingUid, action, metadata)
            // Marking happens only after the send returns, so a crash in between can lead to a
            // repeat report.
            sentCache.markSent(meetingUid, actionValue)
            Result.success()
        } catch (error: ObreriaBackendException) {
            // 4xx is never going to succeed on retry; 5xx is worth backing off and retrying.
            val statusCode = error.statusCode
            // A null status code counts as non-retryable here, even though generic exceptions
            // below are retried.
            val retryable = statusCode != null && statusCode >= 500
            // runAttemptCount starts at 0, so with MAX_RETRIES = 5 there are at most six runs
            // before failing.
            if (retryable && runAttemptCount < MAX_RETRIES) Result.retry() else Result.failure()
        } catch (error: Exception) {
            if (runAttemptCount < MAX_RETRIES) Result.retry() else Result.failure()
        } finally {
            // The client is closed on every path, including retry and failure.
            client.close()
        }
    }

    companion object {
        const val KEY_MEETING_UID = "meeting_uid"
        const val KEY_ACTION = "action"
        const val KEY_METADATA_JSON = "metadata_json"
        private const val MAX_RETRIES = 5

        /** Overridable for tests. */
        internal var backendClientFactory: (ObreriaCallKitConfig) -> BackendClient = { BackendClient(it) }
    }
}
