package ai.obreria.callkit.internal.event

import ai.obreria.callkit.model.CallEvent
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Application-wide stream of call events. The small replay buffer lets a call screen that starts
 * collecting just after the ringing service emitted INCOMING still receive it.
 */
internal class CallEventBus {
    private val flow = MutableSharedFlow<CallEvent>(
        replay = REPLAY,
        extraBufferCapacity = EXTRA_BUFFER,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    val events: SharedFlow<CallEvent> = flow.asSharedFlow()

    /** Never suspends nor throws: with DROP_OLDEST a full buffer drops its oldest event. */
    fun emit(event: CallEvent) {
        flow.tryEmit(event)
    }

    private companion object {
        const val REPLAY = 4
        const val EXTRA_BUFFER = 16
    }
}
