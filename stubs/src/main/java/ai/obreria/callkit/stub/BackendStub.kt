/*
 * Stand-in for the Obreria backend, which cannot be reached from here. It serves, on 127.0.0.1,
 * exactly the endpoints the call kit's BackendClient calls and does their work in memory: device
 * tokens per (username, platform), push triggers that answer what they would push (the push itself
 * is Google's service and is not rebuilt), and call webhook events recorded for the caller to read.
 */
package ai.obreria.callkit.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** Starts serving at once on [port] (0 picks a free one); every request must carry [secret]. */
class BackendStub(private val secret: String, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val tokens = LinkedHashMap<Pair<String, String>, JsonObject>()
    private val recorded = mutableListOf<JsonObject>()
    private var nextId = 1

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** Call webhook events received so far: `meeting_uid`, `action` and `meta-data` each. */
    val events: List<JsonObject> get() = synchronized(this) { recorded.toList() }

    init {
        server.createContext("/") { exchange -> exchange.use { respond(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun respond(exchange: HttpExchange) {
        val (status, body) = synchronized(this) { answer(exchange) }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun answer(exchange: HttpExchange): Pair<Int, JsonObject> {
        if (exchange.requestHeaders.getFirst("secret") != secret) return 401 to failure("Invalid secret")
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "GET" && path == "/v2.0/saas/device-token/get") {
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").associate {
                decode(it.substringBefore("=")) to decode(it.substringAfter("=", ""))
            }
            val record = tokens[query["username"].orEmpty() to query["platform"].orEmpty()]
                ?: return 200 to failure("No device token stored for this user and platform")
            return 200 to success("Device token found", record)
        }
        if (exchange.requestMethod != "POST") return 404 to failure("Not found: $path")
        val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()) as JsonObject
        return when (path) {
            "/v2.0/saas/device-token/register" -> register(body)
            "/v2.0/saas/notification/trigger" -> {
                val username = body.text("username")
                val count = tokens.keys.count { it.first == username }
                if (count == 0) 404 to failure("No device token registered for $username")
                else 200 to pushed(body, username, count)
            }
            "/v2.0/saas/notification/trigger/by-token" ->
                if (body.text("token").isEmpty()) 400 to failure("token is required")
                else 200 to pushed(body, body.text("token"), 1)
            "/v2.0/rtc/call/webhook" -> {
                val data = body["data"] as? JsonObject
                val action = data?.text("action").orEmpty()
                if (body.text("meeting_uid").isEmpty() || action.isEmpty()) {
                    400 to failure("meeting_uid and data.action are required")
                } else {
                    recorded += buildJsonObject {
                        put("meeting_uid", body.text("meeting_uid"))
                        put("action", action)
                        put("meta-data", data?.get("meta-data") ?: JsonObject(emptyMap()))
                    }
                    200 to success("Event recorded", JsonObject(emptyMap()))
                }
            }
            else -> 404 to failure("Not found: $path")
        }
    }

    private fun register(body: JsonObject): Pair<Int, JsonObject> {
        val (username, platform, token) = listOf("username", "platform", "token").map { body.text(it) }
        if (username.isEmpty() || platform.isEmpty() || token.isEmpty()) {
            return 400 to failure("username, token and platform are required")
        }
        val record = buildJsonObject {
            put("id", tokens[username to platform]?.get("id") ?: JsonPrimitive(nextId++))
            put("saas_user_id", 1)
            put("username", username)
            put("platform", platform)
            put("token", token)
            put("voip_token", body["voip_token"] ?: JsonNull)
        }
        tokens[username to platform] = record
        return 200 to success("Device token registered", record)
    }

    /** What a trigger would hand to the push service for [target]. */
    private fun pushed(body: JsonObject, target: String, count: Int) = success(
        "Notification queued",
        buildJsonObject {
            put("target", target)
            put("config_name", body.text("config_name"))
            put("tokens", count)
            put("title", body.text("title"))
            put("message", body.text("message"))
            put("data", body["data"] ?: JsonObject(emptyMap()))
        },
    )

    private fun success(message: String, data: JsonElement) = buildJsonObject {
        put("success", 1)
        put("message", message)
        put("data", data)
    }

    private fun failure(message: String) = buildJsonObject {
        put("success", 0)
        put("message", message)
    }

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

    private fun decode(value: String) = URLDecoder.decode(value, Charsets.UTF_8)
}

/** Runs the stand-in alone: `[port] [secret]`, or `-Dport=` and `-Dsecret=`; prints its base URL. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0) ?: System.getProperty("port") ?: "0"
    val secret = args.getOrNull(1) ?: System.getProperty("secret") ?: "local-secret"
    println(BackendStub(secret, port.toInt()).baseUrl)
}
