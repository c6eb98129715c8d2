package ai.obreria.callkit

import ai.obreria.callkit.CallKitTestSupport.app
import ai.obreria.callkit.CallKitTestSupport.call
import ai.obreria.callkit.internal.CallKitRuntime
import ai.obreria.callkit.model.CallEvent
import ai.obreria.callkit.model.CallEventType
import ai.obreria.callkit.model.IncomingCallPayload
import ai.obreria.callkit.ui.IncomingCallUi
import android.app.Activity
import android.content.Intent
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallEventsTest {

    @Test
    fun collectorsReceiveEventsInOrderIncludingOneEmittedBeforeThey() {
        ObreriaCallKit.initialize(app, ObreriaCallKitConfig("https://backend.invalid", "s"))
        val payload = IncomingCallPayload.fromMap(data())
        val events = listOf(CallEventType.INCOMING, CallEventType.DECLINED, CallEventType.ENDED)
            .map { CallEvent(it, payload) }
        val seen = mutableListOf<CallEvent>()

        runBlocking {
            CallKitRuntime.emitCallEvent(events[0])
            val collector = launch(start = CoroutineStart.UNDISPATCHED) {
                ObreriaCallKit.callEvents.collect {
                    seen += it
                    if (it === events[2]) cancel()
                }
            }
            CallKitRuntime.emitCallEvent(events[1])
            CallKitRuntime.emitCallEvent(events[2])
            collector.join()
        }

        assertEquals(events, seen.takeLast(3))
    }

    @Test
    fun acceptLaunchIsConsumedOnce() {
        ObreriaCallKit.initialize(app, ObreriaCallKitConfig("https://backend.invalid", "s"))
        CallKitTestSupport.addLauncher()
        val screenIntent = Intent().putExtra("ai.obreria.callkit.extra.PAYLOAD", call().toDataJson().toString())
        IncomingCallUi.acceptCall(Robolectric.buildActivity(Activity::class.java, screenIntent).setup().get())
        val launch = shadowOf(app).nextStartedActivity

        val event = ObreriaCallKit.consumeLaunchEvent(launch)!!
        assertEquals(CallEventType.ACCEPTED, event.type)
        assertEquals("Ada", event.call.callerDisplayName)
        assertNull(ObreriaCallKit.consumeLaunchEvent(launch))
        assertNull(ObreriaCallKit.consumeLaunchEvent(Intent(Intent.ACTION_MAIN)))
    }

    private fun data(): Map<String, Any?> = CallKitTestSupport.data(call())
}
