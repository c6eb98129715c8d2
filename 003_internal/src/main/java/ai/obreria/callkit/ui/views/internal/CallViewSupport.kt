/*
 * Helpers shared by the incoming-call views: they pick display text from a payload with fallbacks,
 * paint oval backgrounds for the avatar and the action buttons, convert dp to pixels, and pad a
 * content view by the system-bar and cutout insets.
 */
package ai.obreria.callkit.ui.views.internal

import ai.obreria.callkit.model.IncomingCallPayload
import ai.obreria.callkit.ui.ObreriaCallTheme
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.Locale

/**
 * A null or blank title, such as "  ", falls back to the default text, and callBody does the same
 * for the body.
 */
internal fun callTitle(payload: IncomingCallPayload): String =
    payload.title?.takeIf(String::isNotBlank) ?: "Incoming Call"

internal fun callBody(payload: IncomingCallPayload): String =
    payload.body?.takeIf(String::isNotBlank) ?: "Respond to join or decline the call"

/**
 * Only the first character is used, so "ana" gives "A", and an empty name gives "?". Locale.ROOT
 * keeps the uppercasing independent of the device locale.
 */
internal fun callerInitial(name: String): String =
    name.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "?"

/**
 * The result is truncated toward zero, so 2dp at density 2.625 is 5.25 and yields 5 pixels.
 */
internal fun View.dp(value: Float): Int = (value * resources.displayMetrics.density).toInt()

internal fun bindAvatarCircle(
    avatarContainer: View,
    initialView: TextView,
    name: String,
    theme: ObreriaCallTheme,
) {
    avatarContainer.background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(theme.avatarBackgroundColor)
        setStroke(avatarContainer.dp(2f), Color.argb(61, 255, 255, 255))
    }
    initialView.text = callerInitial(name)
    initialView.setTextColor(theme.primaryTextColor)
}

internal fun bindActionButton(
    button: ImageButton,
    label: TextView?,
    backgroundColor: Int,
    labelColor: Int,
    labelText: String,
    onClick: () -> Unit,
) {
    button.background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(backgroundColor)
    }
    // The label text doubles as the content description, so accessibility still announces the
    // button when label is null.
    button.contentDescription = labelText
    button.setOnClickListener { onClick() }
    label?.text = labelText
    label?.setTextColor(labelColor)
}

internal fun applySafeDrawingInsets(content: View) {
    // The padding is captured once, before any insets arrive, so each dispatch adds the insets to
    // the layout padding and not to padding an earlier dispatch already grew.
    val basePadding = intArrayOf(
        content.paddingLeft,
        content.paddingTop,
        content.paddingRight,
        content.paddingBottom,
    )
    ViewCompat.setOnApplyWindowInsetsListener(content) { view, insets ->
        val bars = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
        )
        view.setPadding(
            basePadding[0] + bars.left,
            basePadding[1] + bars.top,
            basePadding[2] + bars.right,
            basePadding[3] + bars.bottom,
        )
        insets
    }
}

/**
 * Only the alpha channel changes, and the alpha is truncated: 0.5f gives (127.5).toInt() = 127.
 */
internal fun withAlpha(color: Int, alpha: Float): Int {
    val a = (alpha * 255).toInt()
    return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color))
}
