package ai.obreria.callkit.ui.views

import ai.obreria.callkit.ui.IncomingCallStyle
import ai.obreria.callkit.ui.IncomingCallUi
import ai.obreria.callkit.ui.ObreriaCallTheme

/**
 * The View call screens' start: call [install] once, e.g. from `Application.onCreate`, to make
 * [IncomingCallActivity] the incoming-call activity.
 */
object ObreriaViewCallUi {
    /**
     * Read each time a screen is shown, so an install made while one is open affects only calls
     * shown later.
     */
    internal var style: IncomingCallStyle = IncomingCallStyle.CLASSIC
        private set
    internal var theme: ObreriaCallTheme = ObreriaCallTheme()
        private set

    /**
     * Keeps [style] and [theme] for every call screen shown from then on and registers
     * [IncomingCallActivity] through [IncomingCallUi.registerActivity]. There is no View aurora
     * layout: AURORA shows the classic one.
     */
    @JvmStatic
    @JvmOverloads
    fun install(style: IncomingCallStyle = IncomingCallStyle.CLASSIC, theme: ObreriaCallTheme = ObreriaCallTheme()) {
        this.style = style
        this.theme = theme
        // Registering again after a second install keeps this activity as the call screen.
        IncomingCallUi.registerActivity(IncomingCallActivity::class.java)
    }
}
