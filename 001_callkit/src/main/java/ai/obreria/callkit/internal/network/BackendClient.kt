/*
 * Wraps one Ktor HTTP client for the calling backend: it registers and looks up device tokens,
 * triggers incoming-call push notifications by token or by username, and posts call-lifecycle
 * events. Each public method builds a JSON body or query map and passes it to post or get, which
 * attach the secret header and resolve the path against the configured base URL. decodeResponse
 * then rejects non-2xx statuses and parses the body, and throwIfBackendFailure checks the body's
 * success flag before any "data" is decoded. The client and its engine are shared by all calls
 * until close releases both.
 */
package ai.obreria.callkit.internal.network

import ai.obreria.callkit.ObreriaBackendException
import ai.obreria.callkit.ObreriaCallKitConfig
import ai.obreria.callkit.internal.serialization.asScalarString
import ai.obreria.callkit.model.CallEventAction
import ai.obreria.callkit.model.ObreriaConfigName
import ai.obreria.callkit.model.ObreriaPlatform
import ai.obreria.callkit.model.DeviceTokenRecord
import ai.obreria.callkit.model.IncomingCallData
import ai.obreria.callkit.model.PushResult
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.encodedPath
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Each public call throws ObreriaBackendException on a non-2xx status or when the body's "success"
 * is not 1.
 */
internal class BackendClient(
    private val config: ObreriaCallKitConfig,
    private val engine: HttpClientEngine = OkHttp.create(),
) : AutoCloseable {
    /**
     * Built over the injected engine, so a test engine can replace OkHttp; close() shuts down
     * both.
     */
    private val httpClient = HttpClient(engine)
    private val json = Json {
        // Lets DeviceTokenRecord decoding skip fields in "data" that the model does not declare.
        ignoreUnknownKeys = true
    }

    suspend fun registerDeviceToken(
        username: String,
        token: String,
        platform: ObreriaPlatform,
        voipToken: String? = null,
    ): DeviceTokenRecord {
        val payload = post(
            path = "/v2.0/saas/device-token/register",
            body = buildJsonObject {
                put("username", username)
                put("token", token)
                // A null voipToken is still sent, as a JSON null value, rather than leaving the
                // key out.
                put("voip_token", voipToken)
                put("platform", platform.value)
            },
        )
        throwIfBackendFailure(payload)
        // getValue throws NoSuchElementException if "data" is absent, and jsonObject throws if it
        // is not an object; neither is wrapped in ObreriaBackendException.
        return json.decodeFromJsonElement(DeviceTokenRecord.serializer(), payload.getValue("data").jsonObject)
    }

    suspend fun getDeviceToken(
        username: String,
        platform: ObreriaPlatform,
    ): DeviceTokenRecord {
        val payload = get(
            path = "/v2.0/saas/device-token/get",
            queryParameters = mapOf(
                "username" to username,
                "platform" to platform.value,
            ),
        )
        throwIfBackendFailure(payload)
        return json.decodeFromJsonElement(DeviceTokenRecord.serializer(), payload.getValue("data").jsonObject)
    }

    suspend fun triggerNotificationByToken(
        token: String,
        platform: ObreriaPlatform,
        call: IncomingCallData,
        message: String,
        configName: ObreriaConfigName,
    ): PushResult {
        val payload = post(
            path = "/v2.0/saas/notification/trigger/by-token",
            body = buildJsonObject {
                put("token", token)
                put("platform", platform.value)
                put("title", call.title)
                put("message", message)
                put("config_name", configName.value)
                put("data", call.toDataJson())
            },
        )
        throwIfBackendFailure(payload)
        return PushResult.fromJson(payload)
    }

    suspend fun triggerNotificationByUsername(
        username: String,
        call: IncomingCallData,
        message: String,
        configName: ObreriaConfigName,
    ): PushResult {
        val payload = post(
            path = "/v2.0/saas/notification/trigger",
            body = buildJsonObject {
                put("username", username)
                put("title", call.title)
                put("message", message)
                put("config_name", configName.value)
                put("data", call.toDataJson())
            },
        )
        throwIfBackendFailure(payload)
        return PushResult.fromJson(payload)
    }

    suspend fun sendCallEvent(
        meetingUid: String,
        action: CallEventAction,
        metadata: JsonObject? = null,
    ) {
        val payload = post(
            path = "/v2.0/rtc/call/webhook",
            body = buildJsonObject {
                put("meeting_uid", meetingUid)
                put(
                    "data",
                    buildJsonObject {
                        put("action", action.value)
                        // A missing metadata becomes an empty object, so "meta-data" is always
                        // present in the event.
                        put("meta-data", metadata ?: JsonObject(emptyMap()))
                    },
                )
            },
        )
        throwIfBackendFailure(payload)
    }

    override fun close() {
        // The HttpClient is closed before the engine it runs on.
        httpClient.close()
        engine.close()
    }

    private suspend fun post(path: String, body: JsonObject): JsonObject {
        val response = httpClient.post(url(path)) {
            // Every request, GET or POST, carries the configured secret in this header.
            header(SECRET_HEADER, config.secret)
            setBody(TextContent(body.toString(), ContentType.Application.Json))
        }
        return decodeResponse(response)
    }

    private suspend fun get(path: String, queryParameters: Map<String, String>): JsonObject {
        val response = httpClient.get(url(path, queryParameters)) {
            header(SECRET_HEADER, config.secret)
        }
        return decodeResponse(response)
    }

    private fun url(path: String, queryParameters: Map<String, String> = emptyMap()): Url {
        val builder = URLBuilder(config.baseUrl)
        // For example, a base path "/api/" and path "v2.0/x" give "/api/" + "/v2.0/x" =
        // "/api//v2.0/x", which the replace turns into "/api/v2.0/x".
        val normalizedPath = if (path.startsWith("/")) path else "/$path"
        // Append to the base URL's own path and collapse doubled slashes.
        builder.encodedPath = (builder.encodedPath + normalizedPath).replace("//", "/")
        // Parameters are appended, not set, so any query already in the base URL is kept.
        queryParameters.forEach { (key, value) ->
            builder.parameters.append(key, value)
        }
        return builder.build()
    }

    private suspend fun decodeResponse(response: HttpResponse): JsonObject {
        // An error response whose body is not a JSON object still throws ObreriaBackendException,
        // with the default message.
        val body = response.bodyAsText()
        // Parsing is wrapped so that a bad body does not hide the HTTP status; the status is
        // checked first.
        val payload = runCatching { json.parseToJsonElement(body).jsonObject }
        if (!response.status.isSuccess()) {
            throw ObreriaBackendException(
                message = payload.getOrNull()?.get("message").asScalarString() ?: DEFAULT_FAILURE_MESSAGE,
                statusCode = response.status.value,
            )
        }
        // On a 2xx status, a body that is not a JSON object throws the original parse error here
        // rather than ObreriaBackendException.
        return payload.getOrThrow()
    }

    private fun throwIfBackendFailure(payload: JsonObject) {
        // Only a numeric success equal to 1 passes: 1 and 1.0 pass, while "1" as a string, true, a
        // missing field or null all become 0.0 and fail.
        val success = (payload["success"] as? JsonPrimitive)?.takeUnless { it.isString }?.doubleOrNull ?: 0.0
        if (success != 1.0) {
            // Unlike HTTP failures, this exception carries no status code.
            throw ObreriaBackendException(payload["message"].asScalarString() ?: DEFAULT_FAILURE_MESSAGE)
        }
    }

    private companion object {
        /**
         * Header name under which config.secret is sent with each request.
         */
        const val SECRET_HEADER = "secret"
        const val DEFAULT_FAILURE_MESSAGE = "Request failed"
    }
}
