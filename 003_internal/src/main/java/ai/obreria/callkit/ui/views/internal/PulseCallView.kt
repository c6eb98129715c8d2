/*
 * Binds the pulse-style incoming-call layout with the same text, avatar and button wiring as the
 * classic view. It differs in three ways: the background is radial, the ring view is tinted with
 * the accept color, and the accept button runs a breathing scale loop. The loop's lifetime follows
 * the button's window attachment: it starts on attach, or at once if the button is already
 * attached, and it is cancelled on detach. Each listener removes itself after it has done its job.
 */
package ai.obreria.callkit.ui.views.internal

import ai.obreria.callkit.model.IncomingCallPayload
import ai.obreria.callkit.ui.ObreriaCallTheme
import ai.obreria.callkit.ui.views.R
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.TextView
import kotlin.math.max

/**
 * This is the length of one grow or shrink pass, so with reverse repeat a full 1 to 1.1 to 1
 * breath takes 1400 ms.
 */
private const val ACCEPT_BREATH_DURATION_MS = 700L

internal fun bindPulseCallView(
    root: View,
    payload: IncomingCallPayload,
    theme: ObreriaCallTheme,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    root.background = GradientDrawable().apply {
        gradientType = GradientDrawable.RADIAL_GRADIENT
        // The radius is three quarters of the larger screen side, so on a 1080×2400 display it is
        // 1800 px.
        gradientRadius =
            max(root.resources.displayMetrics.widthPixels, root.resources.displayMetrics.heightPixels) * 0.75f
        // The end color is at the center and the start color at the edge, which reverses the
        // classic view's top-to-bottom order.
        colors = intArrayOf(theme.backgroundEndColor, theme.backgroundStartColor)
    }

    root.requireViewById<PulseRingsView>(R.id.obreria_pulse_rings).setRingColor(theme.acceptButtonColor)

    val content = root.requireViewById<View>(R.id.obreria_content)
    applySafeDrawingInsets(content)

    val callerName = payload.callerDisplayName
    bindAvatarCircle(
        avatarContainer = root.requireViewById(R.id.obreria_avatar),
        initialView = root.requireViewById(R.id.obreria_avatar_initial),
        name = callerName,
        theme = theme,
    )

    root.requireViewById<TextView>(R.id.obreria_caller_name).apply {
        text = callerName
        setTextColor(theme.primaryTextColor)
    }
    root.requireViewById<TextView>(R.id.obreria_call_title).apply {
        text = callTitle(payload)
        setTextColor(theme.secondaryTextColor)
    }
    root.requireViewById<TextView>(R.id.obreria_call_body).apply {
        text = callBody(payload)
        setTextColor(theme.secondaryTextColor)
    }

    bindActionButton(
        button = root.requireViewById(R.id.obreria_decline_button),
        label = root.requireViewById(R.id.obreria_decline_label),
        backgroundColor = theme.declineButtonColor,
        labelColor = theme.secondaryTextColor,
        labelText = theme.declineLabel,
        onClick = onDecline,
    )
    bindActionButton(
        button = root.requireViewById(R.id.obreria_accept_button),
        label = root.requireViewById(R.id.obreria_accept_label),
        backgroundColor = theme.acceptButtonColor,
        labelColor = theme.secondaryTextColor,
        labelText = theme.acceptLabel,
        onClick = onAccept,
    )

    // The button is looked up again by id, and the loop scales the whole button, background
    // included.
    startAcceptBreath(root.requireViewById(R.id.obreria_accept_button))
}

/**
 * Looping scale animation on the accept button, started once the button is attached
 * to a window and cancelled when it is detached.
 */
private fun startAcceptBreath(button: View) {
    // Each call builds a new animator, so every start gets its own instance to cancel later.
    fun breathAnimator(): ObjectAnimator {
        return ObjectAnimator.ofPropertyValuesHolder(
            button,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.1f),
        ).apply {
            duration = ACCEPT_BREATH_DURATION_MS
            interpolator = LinearInterpolator()
            repeatMode = ObjectAnimator.REVERSE
            repeatCount = ObjectAnimator.INFINITE
        }
    }

    // No attach event is pending for a button that is already attached, so the loop must start
    // here. Otherwise it waits for the first attach.
    if (button.isAttachedToWindow) {
        val breath = breathAnimator().apply { start() }
        button.addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {}
                override fun onViewDetachedFromWindow(v: View) {
                    breath.cancel()
                    // The listener unregisters itself after cancelling, so a later reattach does
                    // not start the loop again.
                    button.removeOnAttachStateChangeListener(this)
                }
            },
        )
    } else {
        button.addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // The listener is removed before starting the loop, so only the first attach
                    // creates an animator.
                    button.removeOnAttachStateChangeListener(this)
                    val breath = breathAnimator().apply { start() }
                    button.addOnAttachStateChangeListener(
                        object : View.OnAttachStateChangeListener {
                            override fun onViewAttachedToWindow(v: View) {}
                            // This is the same cleanup as in the attached branch: cancel the loop,
                            // then drop this listener.
                            override fun onViewDetachedFromWindow(v: View) {
                                breath.cancel()
                                button.removeOnAttachStateChangeListener(this)
                            }
                        },
                    )
                }
                override fun onViewDetachedFromWindow(v: View) {}
            },
        )
    }
}
