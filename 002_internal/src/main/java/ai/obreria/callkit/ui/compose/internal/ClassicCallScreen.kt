/*
 * Draws a full-screen incoming-call view: a vertical gradient from the theme's two background
 * colours, a pulsing caller avatar, the caller's name, a title chip and body text from callTitle
 * and callBody, and a row of decline and accept buttons. The payload supplies the text and the
 * theme supplies every colour and button label. The two callbacks pass unchanged down to
 * LabeledAction, which pairs a CallActionButton with a caption. Two remembered animations drive
 * the motion: an endless scale pulse on the avatar and a one-time entrance of the button row.
 */
package ai.obreria.callkit.ui.compose.internal

import ai.obreria.callkit.model.IncomingCallPayload
import ai.obreria.callkit.ui.ObreriaCallTheme
import ai.obreria.callkit.ui.compose.R
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Keeps no call state of its own beyond the remembered animation objects; the caller decides what
 * accepting or declining does through the two callbacks.
 */
@Composable
internal fun ClassicCallScreen(
    payload: IncomingCallPayload,
    theme: ObreriaCallTheme,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // Read once so the avatar and the headline always show the same name.
    val callerName = payload.callerDisplayName
    // Starts hidden and targets visible so the action row animates in on first composition.
    val actionsVisible = remember { MutableTransitionState(false).apply { targetState = true } }

    // The transition keeps running for as long as this composable stays in composition, so the
    // pulse never stops while the screen is shown.
    val infinite = rememberInfiniteTransition(label = "avatarPulse")
    // Runs from 1.0 to 1.05 over 900 ms and, because of Reverse, eases back over another 900 ms,
    // giving an 1800 ms cycle instead of a jump back to 1.0.
    val avatarScale by infinite.animateFloat(
        initialValue = 1f,
        targetValue = 1.05f,
        animationSpec = infiniteRepeatable(
            animation = tween(900),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "avatarScale",
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(theme.backgroundStartColor),
                        Color(theme.backgroundEndColor),
                    ),
                ),
            ),
    ) {
        // The safeDrawing insets keep content clear of the system bars and display cutouts, and
        // the fixed padding is added inside that area.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(start = 24.dp, top = 32.dp, end = 24.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This spacer and the one after the title chip both have weight 1f, so they split the
            // leftover height equally and centre the avatar, name and chip in the space above the
            // body text.
            Spacer(Modifier.weight(1f))

            CallerAvatar(
                name = callerName,
                theme = theme,
                size = 128.dp,
                modifier = Modifier.graphicsLayer {
                    // The animated value is read inside the graphicsLayer block, so each frame
                    // only updates the layer and does not recompose the screen. Scaling happens
                    // around the centre, so the layout size stays 128 dp and nearby items do not
                    // move.
                    scaleX = avatarScale
                    scaleY = avatarScale
                },
            )

            BasicText(
                text = callerName,
                modifier = Modifier.padding(top = 24.dp),
                style = TextStyle(
                    color = Color(theme.primaryTextColor),
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                ),
            )

            // The padding before background sets the gap above the chip, and the padding after it
            // sets the inner space around the text; swapping them would change which area gets the
            // 12% white fill.
            Box(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .background(
                        color = Color.White.copy(alpha = 0.12f),
                        shape = RoundedCornerShape(20.dp),
                    )
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                BasicText(
                    text = callTitle(payload),
                    style = TextStyle(
                        color = Color(theme.secondaryTextColor),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    ),
                )
            }

            Spacer(Modifier.weight(1f))

            // Filling the full width lets centred alignment apply across the whole row, so long
            // body text wraps symmetrically.
            BasicText(
                text = callBody(payload),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 20.dp),
                style = TextStyle(
                    color = Color(theme.secondaryTextColor),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                ),
            )

            // On entry the row slides up from half its own height while fading in, with both
            // animations lasting 350 ms.
            AnimatedVisibility(
                visibleState = actionsVisible,
                enter = slideInVertically(initialOffsetY = { it / 2 }, animationSpec = tween(350))
                    + fadeIn(animationSpec = tween(350)),
            ) {
                // Each action has weight 1f, so decline takes the left half and accept the right
                // half, whatever Arrangement.Start says.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    LabeledAction(
                        iconRes = R.drawable.obreria_ic_call_end,
                        background = Color(theme.declineButtonColor),
                        label = theme.declineLabel,
                        labelColor = Color(theme.secondaryTextColor),
                        onClick = onDecline,
                        modifier = Modifier.weight(1f),
                    )
                    LabeledAction(
                        iconRes = R.drawable.obreria_ic_call,
                        background = Color(theme.acceptButtonColor),
                        label = theme.acceptLabel,
                        labelColor = Color(theme.secondaryTextColor),
                        onClick = onAccept,
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            // Leaves a small gap under the captions so they do not sit right on the bottom
            // padding.
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Stacks a CallActionButton over its caption and passes the label as the content description, so
 * screen readers announce the same text that is shown.
 */
@Composable
private fun LabeledAction(
    iconRes: Int,
    background: Color,
    label: String,
    labelColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CallActionButton(
            iconRes = iconRes,
            background = background,
            contentDescription = label,
            onClick = onClick,
        )
        // Sits 10 dp below the button and takes the colour passed in, which ClassicCallScreen sets
        // to the theme's secondary text colour.
        BasicText(
            text = label,
            modifier = Modifier.padding(top = 10.dp),
            style = TextStyle(
                color = labelColor,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            ),
        )
    }
}
