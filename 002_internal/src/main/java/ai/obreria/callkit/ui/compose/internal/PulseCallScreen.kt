/*
 * Shows a full-screen incoming-call view for one payload and theme, and reports the user's choice
 * only through the onAccept and onDecline callbacks. One infinite transition drives two values: a
 * sweep that a Canvas turns into expanding, fading rings around the caller avatar, and a scale
 * that pulses the Accept button. A column stacks the ring-and-avatar block, caller name and title
 * between two flexible spacers, then the call body and a Decline | Accept button row. Every colour
 * and both button labels come from the theme.
 */
package ai.obreria.callkit.ui.compose.internal

import ai.obreria.callkit.model.IncomingCallPayload
import ai.obreria.callkit.ui.ObreriaCallTheme
import ai.obreria.callkit.ui.compose.R
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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
 * "Pulse" Compose call screen — a radial gradient backdrop with the caller centered over
 * animated sonar rings and a breathing Accept button.
 */
@Composable
public fun PulseCallScreen(
    payload: IncomingCallPayload,
    theme: ObreriaCallTheme,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // Read once and used for both the avatar and the large headline, so the two always show the
    // same text.
    val callerName = payload.callerDisplayName

    // Both animated values come from this single transition, so they keep running together for as
    // long as the screen stays composed.
    val animation = rememberInfiniteTransition(label = "pulse")
    // Moves linearly from 0 to 1 over 2400 ms, then jumps back to 0 under the default restart
    // mode; the ring loop below relies on that sawtooth shape.
    val ringProgress by animation.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(2400, easing = LinearEasing)),
        label = "ringProgress",
    )
    // Grows from 1.0 to 1.10 in 700 ms and then reverses, so one full grow-and-shrink cycle of the
    // Accept button takes 1400 ms.
    val acceptBreath by animation.animateFloat(
        initialValue = 1f,
        targetValue = 1.10f,
        animationSpec = infiniteRepeatable(
            animation = tween(700),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "acceptBreath",
    )

    // The first gradient colour sits at the centre, so the theme's end colour glows behind the
    // caller and the start colour fills the edges.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(
                        Color(theme.backgroundEndColor),
                        Color(theme.backgroundStartColor),
                    ),
                ),
            ),
    ) {
        // The safe-drawing insets keep the text and buttons clear of system bars and display
        // cutouts before the fixed padding is added.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(start = 24.dp, top = 32.dp, end = 24.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This spacer and the one after the title share the leftover height equally, which
            // centres the avatar block between the top edge and the bottom controls.
            Spacer(modifier = Modifier.weight(1f))

            Box(modifier = Modifier.size(240.dp), contentAlignment = Alignment.Center) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val avatarRadius = 64.dp.toPx()
                    // With the 240 dp box, this is 120 dp minus 64 dp, so each ring grows 56 dp
                    // beyond the avatar edge.
                    val maxExpansion = (size.minDimension / 2f) - avatarRadius
                    for (index in 0 until RING_COUNT) {
                        val offset = index.toFloat() / RING_COUNT
                        // The rings are spaced evenly through the cycle. At ringProgress 0.8 with
                        // three rings, the per-ring values are 0.8, 0.133 and 0.467; the first
                        // ring gets a radius of 64 + 56 × 0.8 = 108.8 dp.
                        val progress = (ringProgress + offset) % 1f
                        val radius = avatarRadius + (maxExpansion * progress)
                        // Opacity fades from 0.35 at the avatar edge to 0 at full size, so a ring
                        // is invisible at the moment it wraps back to the centre. At progress 0.8
                        // the opacity is 0.07.
                        val alpha = (1f - progress) * 0.35f
                        drawCircle(
                            color = Color(theme.acceptButtonColor),
                            radius = radius,
                            alpha = alpha,
                        )
                    }
                }
                // Drawn after the Canvas so it covers the ring origins. Its 128 dp size equals
                // twice avatarRadius, and the two values must change together.
                CallerAvatar(name = callerName, theme = theme, size = 128.dp)
            }

            BasicText(
                text = callerName,
                modifier = Modifier.padding(top = 16.dp),
                style = TextStyle(
                    color = Color(theme.primaryTextColor),
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                ),
            )
            BasicText(
                text = callTitle(payload),
                modifier = Modifier.padding(top = 8.dp),
                style = TextStyle(
                    color = Color(theme.secondaryTextColor),
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                ),
            )

            Spacer(modifier = Modifier.weight(1f))

            // Call body above the Decline | Accept row.
            BasicText(
                text = callBody(payload),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
                style = TextStyle(
                    color = Color(theme.secondaryTextColor),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                ),
            )
            // Each child column takes weight 1f, so both buttons sit centred in equal halves of
            // the row, whatever the Start arrangement.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The visible label doubles as the accessibility description, so changing the
                    // theme label changes both.
                    CallActionButton(
                        iconRes = R.drawable.obreria_ic_call_end,
                        background = Color(theme.declineButtonColor),
                        contentDescription = theme.declineLabel,
                        onClick = onDecline,
                        size = 64.dp,
                    )
                    BasicText(
                        text = theme.declineLabel,
                        modifier = Modifier.padding(top = 10.dp),
                        style = TextStyle(color = Color(theme.secondaryTextColor), fontSize = 14.sp),
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CallActionButton(
                        iconRes = R.drawable.obreria_ic_call,
                        background = Color(theme.acceptButtonColor),
                        contentDescription = theme.acceptLabel,
                        onClick = onAccept,
                        size = 64.dp,
                        modifier = Modifier.graphicsLayer {
                            scaleX = acceptBreath
                            scaleY = acceptBreath
                        },
                    )
                    BasicText(
                        text = theme.acceptLabel,
                        modifier = Modifier.padding(top = 10.dp),
                        style = TextStyle(color = Color(theme.secondaryTextColor), fontSize = 14.sp),
                    )
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

/**
 * Three rings are spread a third of a cycle apart, about 800 ms each at the 2400 ms sweep.
 */
private const val RING_COUNT = 3
