/*
 * Shows an incoming-call screen and holds the pieces its layouts share. The entry composable picks
 * one of three layouts from the given style and passes the payload, theme and both callbacks
 * through unchanged. Helper functions supply fallback title and body text and a one-letter caller
 * initial. A round avatar draws that initial in theme colours, and a round action button shrinks
 * while pressed and carries its own accessibility label.
 */
package ai.obreria.callkit.ui.compose.internal

import ai.obreria.callkit.model.IncomingCallPayload
import ai.obreria.callkit.ui.ObreriaCallTheme
import ai.obreria.callkit.ui.IncomingCallStyle
import androidx.annotation.DrawableRes
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun IncomingCallScreen(
    payload: IncomingCallPayload,
    style: IncomingCallStyle,
    theme: ObreriaCallTheme,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // The style only chooses which layout draws the screen; every branch gets the same four
    // arguments, so accept and decline behave the same in all styles.
    when (style) {
        IncomingCallStyle.CLASSIC -> ClassicCallScreen(
            payload = payload,
            theme = theme,
            onAccept = onAccept,
            onDecline = onDecline,
        )

        IncomingCallStyle.AURORA -> AuroraCallScreen(
            payload = payload,
            theme = theme,
            onAccept = onAccept,
            onDecline = onDecline,
        )

        IncomingCallStyle.PULSE -> PulseCallScreen(
            payload = payload,
            theme = theme,
            onAccept = onAccept,
            onDecline = onDecline,
        )
    }
}

/**
 * Null or whitespace-only titles fall back, so a title of "   " shows as "Incoming Call"; callBody
 * applies the same rule to the body.
 */
fun callTitle(payload: IncomingCallPayload): String =
    payload.title?.takeIf { it.isNotBlank() } ?: "Incoming Call"

fun callBody(payload: IncomingCallPayload): String =
    payload.body?.takeIf { it.isNotBlank() } ?: "Respond to join or decline the call"

/**
 * An empty name gives "?". Only the first character is taken, so " Ana" yields a blank initial.
 * Char.uppercase returns a String, so "ß" becomes "SS".
 */
fun callerInitial(name: String): String = name.firstOrNull()?.uppercase() ?: "?"

@Composable
fun CallerAvatar(
    name: String,
    theme: ObreriaCallTheme,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // The fill and the faint white 2dp ring both use CircleShape, so the avatar stays round at any
    // size.
    Box(
        modifier = modifier
            .size(size)
            .background(
                color = Color(theme.avatarBackgroundColor),
                shape = CircleShape,
            )
            .border(width = 2.dp, color = Color.White.copy(alpha = 0.24f), shape = CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            text = callerInitial(name),
            style = TextStyle(
                color = Color(theme.primaryTextColor),
                fontSize = (size.value / 2.9f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            ),
        )
    }
}

@Composable
fun CallActionButton(
    @DrawableRes iconRes: Int,
    background: Color,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 56.dp,
) {
    // The remembered source is passed to clickable below and read here, so presses on the button
    // drive the pressed state.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Shrink the button slightly while it is held down
    val pressScale by animateFloatAsState(
        targetValue = if (pressed) 0.88f else 1f,
        label = "pressScale",
    )

    Box(
        modifier = modifier
            .size(size)
            .graphicsLayer {
                // The scale is read inside the graphics layer, so a press only redraws and never
                // changes layout. A 56dp button appears about 49dp wide while held (56 × 0.88).
                scaleX = pressScale
                scaleY = pressScale
            }
            .background(background, CircleShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .semantics {
                // The label sits on the whole button, while the icon has a null description, so
                // screen readers announce the button once.
                this.contentDescription = contentDescription
            },
        contentAlignment = Alignment.Center,
    ) {
        // The icon is about 24dp on the default 56dp button (56 / 2.3) and is always tinted white,
        // whatever colours the drawable has.
        Image(
            painter = painterResource(id = iconRes),
            contentDescription = null,
            modifier = Modifier.size(size / 2.3f),
            colorFilter = ColorFilter.tint(Color.White),
        )
    }
}
