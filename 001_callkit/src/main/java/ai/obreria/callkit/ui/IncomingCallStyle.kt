/*
 * Lists three named styles; no behaviour is attached to them here.
 */
package ai.obreria.callkit.ui

enum class IncomingCallStyle {
    CLASSIC,
    AURORA,
    PULSE
}
