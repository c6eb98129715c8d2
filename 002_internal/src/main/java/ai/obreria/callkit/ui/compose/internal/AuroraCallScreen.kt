/*
 * Renders a full-screen incoming-call screen from an IncomingCallPayload and an ObreriaCallTheme.
 * AuroraCallScreen stacks three layers: a Canvas of three drifting colour blobs, a translucent
 * black scrim, and a column holding the avatar, caller name, title, body and an action row. One
 * infinite transition produces a single drift value, and all three blobs read it on every frame.
 * The action row slides and fades in once, when the screen first appears. Accept and decline
 * callbacks pass unchanged to the GlassAction buttons, and drawAuroraBlob paints each blob as a
 * soft circle.
 */
package ai.obreria.callkit.ui.compose.internal

import ai.obreria.callkit.model.IncomingCallPayload
import ai.obreria.callkit.ui.ObreriaCallTheme
import ai.obreria.callkit.ui.compose.R
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun AuroraCallScreen(
    payload: IncomingCallPayload,
    theme: ObreriaCallTheme,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    val callerName = payload.callerDisplayName
    // The state starts at false and its target is set to true straight away, so AnimatedVisibility
    // sees a false-to-true change on first composition and plays its enter animation; remember
    // keeps this from replaying on recomposition.
    val actionsVisible = remember { MutableTransitionState(false).apply { targetState = true } }
    val transition = rememberInfiniteTransition(label = "auroraDrift")
    // With RepeatMode.Reverse, drift runs 0 to 1 over 6000 ms and then back to 0, so one full
    // cycle takes 12 s and the blobs swing back and forth without jumping.
    val drift = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 6000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "driftProgress",
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(theme.backgroundStartColor)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drifting colour blobs behind the content.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // As drift goes from 0 to 1, the centre moves from 0.2 to 0.35 of the width; on a 400
            // px wide canvas that is 80 px to 140 px.
            drawAuroraBlob(
                Color(theme.backgroundEndColor),
                center = Offset(
                    x = size.width * (0.2f + 0.15f * drift.value),
                    y = size.height * 0.22f,
                ),
                radius = size.width * 0.6f,
            )
            // Moves opposite to the first blob, from 0.9 to 0.65 of the width; at 400 px wide that
            // is 360 px to 260 px.
            drawAuroraBlob(
                Color(theme.acceptButtonColor),
                center = Offset(
                    x = size.width * (0.9f - 0.25f * drift.value),
                    y = size.height * 0.38f,
                ),
                radius = size.width * 0.5f,
            )
            // Moves vertically from 0.95 to 0.85 of the height. Every radius scales with width
            // only, so on tall screens the blobs cover proportionally less of the height.
            drawAuroraBlob(
                Color(theme.declineButtonColor),
                center = Offset(
                    x = size.width * 0.5f,
                    y = size.height * (0.95f - 0.1f * drift.value),
                ),
                radius = size.width * 0.55f,
            )
        }
        // Later children of a Box draw on top, so this 28% black layer dims the blobs but not the
        // column that follows it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.28f)),
        )

        // windowInsetsPadding with safeDrawing is applied before the fixed padding, so the 24 dp
        // and 40 dp margins are measured from inside the system bars and cutouts.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(start = 24.dp, top = 40.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This spacer and the one below it share the leftover height equally, so the avatar
            // and name group sits centred between the top padding and the body text.
            Spacer(modifier = Modifier.weight(1f))

            Box(modifier = Modifier, contentAlignment = Alignment.Center) {
                // The radial gradient takes its default centre and radius from this 176 dp box, so
                // the glow reaches 24 dp beyond the 128 dp avatar on each side before it fades to
                // transparent.
                Box(
                    modifier = Modifier
                        .size(176.dp)
                        .background(
                            brush = Brush.radialGradient(
                                listOf(
                                    Color(theme.acceptButtonColor).copy(alpha = 0.4f),
                                    Color.Transparent,
                                ),
                            ),
                        ),
                )
                CallerAvatar(
                    name = callerName,
                    theme = theme,
                    size = 128.dp,
                )
            }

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

            // fillMaxWidth lets centred text wrap across the full row width instead of shrinking
            // to its own width.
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

            // Only the entry is animated. The state never returns to false, so there is no exit.
            AnimatedVisibility(
                visibleState = actionsVisible,
                enter = slideInVertically(
                    animationSpec = tween(durationMillis = 400),
                    initialOffsetY = { it / 2 },
                ) + fadeIn(animationSpec = tween(durationMillis = 400)),
            ) {
                // The button row is laid over the aurora on a white fill at 14% opacity with 32 dp
                // rounded ends.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            color = Color.White.copy(alpha = 0.14f),
                            shape = RoundedCornerShape(32.dp),
                        )
                        .padding(horizontal = 12.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Decline comes first, so under SpaceEvenly it sits on the left and accept on
                    // the right.
                    GlassAction(
                        iconRes = R.drawable.obreria_ic_call_end,
                        background = Color(theme.declineButtonColor),
                        label = theme.declineLabel,
                        labelColor = Color(theme.primaryTextColor),
                        onClick = onDecline,
                    )
                    GlassAction(
                        iconRes = R.drawable.obreria_ic_call,
                        background = Color(theme.acceptButtonColor),
                        label = theme.acceptLabel,
                        labelColor = Color(theme.primaryTextColor),
                        onClick = onAccept,
                    )
                }
            }
            // Leaves a small gap between the action row and the 24 dp bottom padding.
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

/**
 * The gradient and the circle share the same centre and radius, so the colour fades from 40% alpha
 * to fully transparent exactly at the circle's edge and no hard rim shows.
 */
private fun DrawScope.drawAuroraBlob(
    color: Color,
    center: Offset,
    radius: Float,
) {
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(color.copy(alpha = 0.4f), color.copy(alpha = 0f)),
            center = center,
            radius = radius,
        ),
        radius = radius,
        center = center,
    )
}

@Composable
private fun GlassAction(
    iconRes: Int,
    background: Color,
    label: String,
    labelColor: Color,
    onClick: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The visible label is also passed as the content description, so accessibility services
        // announce the same text that is shown under the button.
        CallActionButton(
            iconRes = iconRes,
            background = background,
            contentDescription = label,
            onClick = onClick,
        )
        BasicText(
            text = label,
            modifier = Modifier.padding(top = 8.dp),
            style = TextStyle(
                color = labelColor,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            ),
        )
    }
}
