package ai.obreria.callkit

import ai.obreria.callkit.internal.notification.IncomingCallService
import ai.obreria.callkit.internal.webhook.FallbackWebhookDispatcher
import ai.obreria.callkit.internal.webhook.FallbackWebhookWorker
import ai.obreria.callkit.model.CallEventAction
import ai.obreria.callkit.model.Caller
import ai.obreria.callkit.model.IncomingCallData
import ai.obreria.callkit.model.ObreriaPlatform
import ai.obreria.callkit.model.PushResult
import ai.obreria.callkit.stub.BackendStub
import ai.obreria.callkit.ui.IncomingCallUi
import androidx.work.Configuration
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 7 to 10 through ObreriaCallKit and the real OkHttp engine against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackendJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val backend = BackendStub(SECRET)

    @Before
    fun setUp() = connect(backend.baseUrl)

    @After
    fun tearDown() {
        ObreriaCallKit.endCall()
        runStartedService()
        backend.close()
    }

    @Test
    fun registersDeviceAndReadsItBack() = runBlocking {
        val stored = ObreriaCallKit.registerDevice("bob", "fcm-bob")
        assertEquals("fcm-bob", stored?.token)
        assertEquals(stored, ObreriaCallKit.getRegisteredDevice("bob"))
    }

    @Test
    fun startsCallsByUsernameAndByToken() = runBlocking {
        ObreriaCallKit.registerDevice("bob", "fcm-bob")
        val call = call("c-8")
        val byName = ObreriaCallKit.startCallByUsername("bob", call)
        val pushed = byName.data.getValue("data").jsonObject
        assertTrue(byName.success)
        assertEquals(call.toDataJson(pushed.getValue("callTimestamp").jsonPrimitive.content), pushed)
        assertEquals(listOf("bob", "prod", "1"), listOf("target", "config_name", "tokens").map { byName.text(it) })
        val byToken = ObreriaCallKit.startCallByToken("fcm-eve", ObreriaPlatform.IOS, call, "Ring")
        assertEquals(listOf("fcm-eve", "Ring"), listOf("target", "message").map { byToken.text(it) })
    }

    @Test
    fun sendsEachMeetingEventOnceUntilTheCacheIsCleared() = runBlocking {
        connect(backend.baseUrl, "wrong")
        backendFailure { ObreriaCallKit.sendCallEvent("m-9", CallEventAction.JOIN) }
        connect(backend.baseUrl)
        ObreriaCallKit.sendCallEvent("m-9", CallEventAction.JOIN, mapOf("room" to "r1"))
        ObreriaCallKit.sendCallEvent("m-9", CallEventAction.JOIN)
        ObreriaCallKit.sendCallEvent("m-9", CallEventAction.END)
        assertEquals(listOf("call-join", "call-end"), backend.events.map { it.text("action") })
        assertEquals(Json.parseToJsonElement("""{"room":"r1"}"""), backend.events[0]["meta-data"])
        ObreriaCallKit.clearSentCallEventCache()
        ObreriaCallKit.sendCallEvent("m-9", CallEventAction.JOIN)
        assertEquals(3, backend.events.size)
    }

    @Test
    fun declinedCallPostsRejectThroughWorkManager() {
        startWorkManager()
        ObreriaCallKit.configureCallEventFallback(setOf(CallEventAction.REJECT), mapOf("app" to "demo"))
        val data = ringAndDecline(call("c-10"))
        assertTrue(runFallbackWork("c-10"))
        val event = backend.events.single()
        assertEquals("c-10" to "call-reject", event.text("meeting_uid") to event.text("action"))
        val expected = mapOf(
            "app" to "demo", "caller_id" to "alice", "receiver_id" to "bob",
            "call_timestamp" to data.getValue("callTimestamp"), "delivery_mode" to "fallback", "platform" to "android",
        )
        assertEquals(expected, event.getValue("meta-data").jsonObject.mapValues { it.value.jsonPrimitive.content })
    }

    @Test
    fun fallbackPostsNothingForUnarmedClearedOrDeliveredEvents() = runBlocking {
        startWorkManager()
        ObreriaCallKit.configureCallEventFallback(setOf(CallEventAction.ACCEPT))
        ringAndDecline(call("c-1"))
        ObreriaCallKit.configureCallEventFallback(setOf(CallEventAction.REJECT))
        ObreriaCallKit.sendCallEvent("c-2", CallEventAction.REJECT)
        ringAndDecline(call("c-2"))
        assertEquals(false, runFallbackWork("c-1") || runFallbackWork("c-2"))
        ringAndDecline(call("c-3"))
        ObreriaCallKit.clearCallEventFallback()
        assertTrue(runFallbackWork("c-3"))
        assertEquals(listOf("c-2"), backend.events.map { it.text("meeting_uid") })
    }

    @Test
    fun fallbackWorkerRetriesServerAndNetworkErrorsAndFailsOtherStatuses() {
        fun result(baseUrl: String, secret: String = SECRET): Result {
            connect(baseUrl, secret)
            ObreriaCallKit.configureCallEventFallback(setOf(CallEventAction.TIMEOUT))
            val input = workDataOf(FallbackWebhookWorker.KEY_MEETING_UID to "m", FallbackWebhookWorker.KEY_ACTION to "call-timeout")
            return runBlocking { TestListenableWorkerBuilder<FallbackWebhookWorker>(context, input).build().doWork() }
        }
        val down = serve(503, """{"success":0,"message":"down"}""")
        assertEquals(Result.retry(), result(down.url))
        down.stop(0)
        assertEquals(Result.retry(), result(down.url))
        assertEquals(Result.failure(), result(backend.baseUrl, "wrong"))
    }

    @Test
    fun backendFailuresSurfaceAsObreriaBackendException() = runBlocking {
        val unknown = backendFailure { ObreriaCallKit.startCallByUsername("nobody", call("c-0")) }
        assertEquals(404 to "No device token registered for nobody", unknown.statusCode to unknown.message)
        val none = backendFailure { ObreriaCallKit.getRegisteredDevice("nobody") }
        assertEquals(null to "No device token stored for this user and platform", none.statusCode to none.message)
        val lenient = serve(200, """{"success":"1","message":"queued"}""")
        connect(lenient.url)
        val notNumeric = backendFailure { ObreriaCallKit.startCallByToken("t", ObreriaPlatform.ANDROID, call("c-0")) }
        assertEquals(null to "queued", notNumeric.statusCode to notNumeric.message)
        lenient.stop(0)
        val proxy = serve(502, "<html>Bad Gateway</html>")
        connect(proxy.url)
        val gateway = backendFailure { ObreriaCallKit.registerDevice("bob", "t") }
        assertEquals(502 to "Request failed", gateway.statusCode to gateway.message)
        proxy.stop(0)
        connect(backend.baseUrl, "wrong")
        assertEquals(401, backendFailure { ObreriaCallKit.registerDevice("bob", "t") }.statusCode)
    }

    @Test
    fun pushResultSucceedsOnlyOnNumericOne() {
        val outcomes = listOf("1", "1.0", "0", "true", "\"1\"", "null").map {
            PushResult.fromJson(Json.parseToJsonElement("""{"success":$it}""").jsonObject).success
        }
        assertEquals(listOf(true, true, false, false, false, false), outcomes)
    }

    private fun connect(baseUrl: String, secret: String = SECRET) =
        ObreriaCallKit.initialize(context, ObreriaCallKitConfig(baseUrl, secret))

    private fun call(id: String) =
        IncomingCallData(id, "Alice calling", sender = Caller("alice", userName = "Alice"), callerId = "alice", receiverId = "bob")

    private fun ringAndDecline(call: IncomingCallData): Map<String, String> {
        val data = call.toDataJson().mapValues { it.value.jsonPrimitive.content }
        assertTrue(ObreriaCallKit.handleRemoteMessage(RemoteMessage.Builder("x@fcm.googleapis.com").setData(data).build()))
        runStartedService()
        IncomingCallUi.declineCall(context)
        runStartedService()
        return data
    }

    private fun runStartedService() {
        val intent = shadowOf(context).nextStartedService
        Robolectric.buildService(IncomingCallService::class.java, intent).create().startCommand(0, 1)
    }

    private fun startWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(
        context, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
    )

    /** Meets the delay and network constraint of the call's reject work; false when none was enqueued. */
    private fun runFallbackWork(callId: String): Boolean {
        val workManager = WorkManager.getInstance(context)
        val name = FallbackWebhookDispatcher.uniqueWorkName(callId, CallEventAction.REJECT.value)
        val id = workManager.getWorkInfosForUniqueWork(name).get().singleOrNull()?.id ?: return false
        WorkManagerTestInitHelper.getTestDriver(context)!!.run { setInitialDelayMet(id); setAllConstraintsMet(id) }
        repeat(100) {
            if (workManager.getWorkInfoById(id).get()!!.state.isFinished) return true
            Thread.sleep(50)
        }
        fail("work for $callId did not finish")
        return false
    }

    private fun serve(status: Int, body: String) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { it.sendResponseHeaders(status, 0); it.responseBody.use { out -> out.write(body.toByteArray()) } }
        start()
    }

    private val HttpServer.url get() = "http://127.0.0.1:${address.port}"

    private fun PushResult.text(key: String) = data.getValue(key).jsonPrimitive.content

    private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content

    private suspend fun backendFailure(block: suspend () -> Unit): ObreriaBackendException = try {
        block()
        throw AssertionError("expected ObreriaBackendException")
    } catch (error: ObreriaBackendException) {
        error
    }

    private companion object {
        const val SECRET = "s3cret"
    }
}
