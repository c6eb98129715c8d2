/*
 * Process-wide singleton that holds the application context, the config and the hooks the kit uses
 * once initialized. requireContext and requireConfig throw IllegalStateException until initialize
 * has run. The backend client is built lazily from the current config through a replaceable
 * factory and then cached. initialize closes any cached client so that the next backendClient()
 * call builds a new one with the new config.
 */
package ai.obreria.callkit.internal

import ai.obreria.callkit.ObreriaCallKitConfig
import ai.obreria.callkit.internal.event.CallEventBus
import ai.obreria.callkit.internal.network.BackendClient
import ai.obreria.callkit.model.CallEvent
import ai.obreria.callkit.model.IncomingCallPayload
import android.content.Context

internal object CallKitRuntime {
    @Volatile
    var appContext: Context? = null
        private set

    @Volatile
    var config: ObreriaCallKitConfig? = null
        private set

    @Volatile
    var incomingCallActivity: Class<*>? = null

    @Volatile
    var onIncomingCall: (IncomingCallPayload) -> Unit = { }

    val callEventBus: CallEventBus = CallEventBus()

    @Volatile
    var emitCallEvent: (CallEvent) -> Unit = callEventBus::emit

    @Volatile
    var backendClientFactory: (ObreriaCallKitConfig) -> BackendClient = ::BackendClient

    private var backendClientHolder: BackendClient? = null

    @Synchronized
    fun initialize(context: Context, config: ObreriaCallKitConfig) {
        // Keeping the application context rather than the given one stops this singleton from
        // holding an Activity.
        appContext = context.applicationContext
        this.config = config
        closeBackendClient()
    }

    @Synchronized
    fun backendClient(): BackendClient =
        backendClientHolder ?: backendClientFactory(requireConfig()).also {
            backendClientHolder = it
        }

    @Synchronized
    fun closeBackendClient() {
        backendClientHolder?.close()
        backendClientHolder = null
    }

    fun requireContext(): Context =
        checkNotNull(appContext) {
            "ObreriaCallKit.initialize(context, config) must be called first"
        }

    fun requireConfig(): ObreriaCallKitConfig =
        checkNotNull(config) {
            "ObreriaCallKit.initialize(context, config) must be called first"
        }
}
