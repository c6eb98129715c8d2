package ai.obreria.callkit.ui.compose

import ai.obreria.callkit.ui.IncomingCallStyle
import ai.obreria.callkit.ui.IncomingCallUi
import ai.obreria.callkit.ui.ObreriaCallTheme

/**
 * The Compose call screens' start. Call [install] once, after `ObreriaCallKit.initialize`, so
 * that ringing calls open [IncomingCallActivity] drawn in the chosen [style] and [theme].
 */
object ObreriaComposeCallUi {
    /**
     * Settable only through install. The screen reads both each time it binds, so a later install
     * changes only calls bound after it.
     */
    internal var style: IncomingCallStyle = IncomingCallStyle.CLASSIC
        private set

    internal var theme: ObreriaCallTheme = ObreriaCallTheme()
        private set

    /** Keeps [style] and [theme] for the call screen and registers it with `IncomingCallUi`. */
    @JvmStatic
    @JvmOverloads
    fun install(
        style: IncomingCallStyle = IncomingCallStyle.CLASSIC,
        theme: ObreriaCallTheme = ObreriaCallTheme(),
    ) {
        this.style = style
        this.theme = theme
        // A second install overwrites style and theme before registering again.
        IncomingCallUi.registerActivity(IncomingCallActivity::class.java)
    }
}
