/*
 * Binds the classic incoming-call layout. It puts a top-to-bottom gradient on the root and
 * safe-area padding on the inner content view, then fills the avatar, caller name, title, body and
 * the two action buttons, coloring each from the theme. Text comes from the payload through the
 * shared fallback helpers, and the accept and decline callbacks run on the matching button clicks.
 */
package ai.obreria.callkit.ui.views.internal

import ai.obreria.callkit.model.IncomingCallPayload
import ai.obreria.callkit.ui.ObreriaCallTheme
import ai.obreria.callkit.ui.views.R
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView

/**
 * Expects root to hold every obreria_* id used below. requireViewById throws for a missing one
 * instead of returning null.
 */
internal fun bindClassicCallView(
    root: View,
    payload: IncomingCallPayload,
    theme: ObreriaCallTheme,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // The start color sits at the top and the end color at the bottom.
    root.background = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(theme.backgroundStartColor, theme.backgroundEndColor),
    )

    // Only the content view gets inset padding, so the root's gradient still reaches behind the
    // system bars and cutout.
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
        // The title gets its own rounded, translucent white pill behind its text, with a 20dp
        // corner radius.
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = root.dp(20f).toFloat()
            setColor(Color.argb(31, 255, 255, 255))
        }
    }

    root.requireViewById<TextView>(R.id.obreria_call_body).apply {
        text = callBody(payload)
        setTextColor(theme.secondaryTextColor)
    }

    // Both labels share the secondary text color, and the two buttons differ only in background,
    // text and callback.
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
}
