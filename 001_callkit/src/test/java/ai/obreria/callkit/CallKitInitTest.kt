package ai.obreria.callkit

import ai.obreria.callkit.internal.CallKitRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

@RunWith(RobolectricTestRunner::class)
class CallKitInitTest {

    @Test
    fun facadeFailsBeforeInitializeAndWorksAfter() {
        // The runtime is process-wide: forget any earlier test's initialize.
        CallKitRuntime::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, null)
        CallKitRuntime::class.java.getDeclaredField("config").apply { isAccessible = true }.set(null, null)
        val error = assertThrows(IllegalStateException::class.java) { ObreriaCallKit.clearSentCallEventCache() }
        assertTrue(error.message!!.contains("must be called first"))

        val config = ObreriaCallKitConfig("https://backend.invalid", "s3cret")
        ObreriaCallKit.initialize(CallKitTestSupport.app, config)

        ObreriaCallKit.clearSentCallEventCache()
        assertEquals(config, CallKitRuntime.requireConfig())
    }

    @Test
    fun configRejectsBlankValuesAndNonPositiveDurationsAndHidesTheSecret() {
        val invalid = listOf<() -> ObreriaCallKitConfig>(
            { ObreriaCallKitConfig(" ", "s") },
            { ObreriaCallKitConfig("https://b", "") },
            { ObreriaCallKitConfig("https://b", "s", callTimeout = Duration.ZERO) },
            { ObreriaCallKitConfig("https://b", "s", staleCallWindow = (-1).seconds) },
        )
        invalid.forEach { assertThrows(IllegalArgumentException::class.java) { it() } }

        val text = ObreriaCallKitConfig("https://b", "s3cret").toString()
        assertFalse(text.contains("s3cret"))
        assertTrue(text.contains("secret=<redacted>"))
    }
}
