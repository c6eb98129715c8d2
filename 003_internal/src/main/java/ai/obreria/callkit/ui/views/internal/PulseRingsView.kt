package ai.obreria.callkit.ui.views.internal

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * The expanding rings behind the pulse layout's 128 dp avatar, drawn as PulseCallScreen draws
 * them: each ring grows from the avatar edge to the view's edge over one 2400 ms linear cycle,
 * fading out as it grows. It animates only while attached to a window.
 */
internal class PulseRingsView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Zero is fully transparent, so no ring shows until setRingColor is called.
     */
    private var ringColor = 0
    private var ringProgress = 0f
    private var animator: ValueAnimator? = null

    fun setRingColor(color: Int) {
        ringColor = color
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A new animator on every attach, cancelled on detach, so a reattached view restarts at
        // progress 0.
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = CYCLE_MS
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                ringProgress = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // Half of the avatar's 128 dp, so the rings start at its edge.
        val avatarRadius = 64f * resources.displayMetrics.density
        val maxExpansion = minOf(width, height) / 2f - avatarRadius
        for (index in 0 until RING_COUNT) {
            // Each ring is 1 / RING_COUNT of a cycle behind the one before.
            val progress = (ringProgress + index.toFloat() / RING_COUNT) % 1f
            // Alpha reaches zero as a ring wraps back to the avatar edge, so the jump never shows.
            // Like Compose's drawCircle alpha, it scales the color's own alpha.
            paint.color = ringColor
            // For an opaque color: progress 0 gives 255 × 0.35 = 89; progress 0.5 gives 44.
            paint.alpha = (paint.alpha * (1f - progress) * 0.35f).toInt()
            canvas.drawCircle(width / 2f, height / 2f, avatarRadius + maxExpansion * progress, paint)
        }
    }

    private companion object {
        const val RING_COUNT = 3
        const val CYCLE_MS = 2400L
    }
}
