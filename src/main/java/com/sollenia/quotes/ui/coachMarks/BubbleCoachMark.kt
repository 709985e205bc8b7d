/*
 * Coach mark whose content is a BubbleView in a wrap-content popup. adjustPosition measures the
 * bubble against the root view and asks CoachMarkLayout for its top-left. updatePosition then
 * picks the arrow's side and offset from where the bubble ended up and redraws. Instances come
 * only from Builder, since the constructor is private.
 */
package com.sollenia.quotes.ui.coachMarks

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import com.sollenia.quotes.R

/**
 * A pulsing speech bubble placed below its anchor (above when there is no room) with an arrow
 * pointing at the anchor's centre. A tap on the bubble dismisses it.
 */
class BubbleCoachMark private constructor(builder: Builder) : InternallyAnchoredCoachMark(builder) {

    // Called from the CoachMark constructor: only CoachMark's own fields are set at this point.
    override fun createContent(customContentView: View): View =
        BubbleView(context, customContentView).apply { setOnTouchListener(TouchDismissListener()) }

    override fun createPopup(contentView: View): PopupWindow =
        PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun adjustPosition(originalBounds: PopupBounds<Int>): PopupBounds<Int> {
        val bubble = getContentView() as BubbleView
        val root = parentView.rootView
        // Width is capped at the root width less a margin on each side and height is free, so the
        // measured size is the bubble's natural size within the screen.
        bubble.measure(View.MeasureSpec.makeMeasureSpec(root.width - 2 * bubble.margin, View.MeasureSpec.AT_MOST),
                       View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val point = CoachMarkLayout.anchorPoint(originalBounds, bubble.measuredWidth, bubble.measuredHeight,
                                                root.width, root.height, bubble.margin, true)
        return PopupBounds(point.x, point.y, bubble.measuredWidth, bubble.measuredHeight)
    }

    override fun updatePosition(adjustedPosition: PopupBounds<Int>, originalPosition: PopupBounds<Int>) {
        val bubble = getContentView() as BubbleView
        val arrowWidth = 2 * bubble.arrowSize
        // A top at or below the bottom of the original bounds means the bubble sits under them, so
        // the arrow goes on top.
        bubble.arrowOnTop = adjustedPosition.y >= originalPosition.y + originalPosition.height
        // arrowWidth is the triangle's base, 2 × arrowSize; at density 2, margin and arrowSize are
        // both 16 px, so a 300 px bubble passes 300 − 32 − 16 = 252 as the last argument.
        bubble.arrowX = CoachMarkLayout.clampOffset(0.5f, originalPosition.width, arrowWidth, originalPosition.x,
                                                    adjustedPosition.x, bubble.margin, adjustedPosition.width - arrowWidth - bubble.margin)
        bubble.invalidate()
    }

    override fun show(delay: Long) = super.show(delay)

    class Builder(contentKey: String, context: Activity, anchor: View, preferredAnchorId: Int, message: String) :
        InternallyAnchoredCoachMarkBuilder(contentKey, context, anchor, preferredAnchorId, message) {

        override fun build(): BubbleCoachMark = BubbleCoachMark(this)
    }

    /** The message on a rounded bubble, with room for the arrow above and below it. */
    private class BubbleView(context: Context, message: View) : FrameLayout(context) {
        private val density = context.resources.displayMetrics.density
        val margin = (8 * density).toInt()
        val arrowSize = (8 * density).toInt()
        var arrowX = 0
        var arrowOnTop = true
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = CoachMarkLayout.getColorCompat(context, R.color.coach_mark_bubble)
        }
        private val arrow = Path()
        private val pulse = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1500
            repeatCount = ValueAnimator.INFINITE
            // alpha here resolves to the BubbleView's own property, since ValueAnimator has none,
            // so each frame fades the whole bubble, arrow and message alike.
            addUpdateListener { alpha = CoachMarkLayout.triangleWave(178, 255, 0, 77, it.animatedFraction) / 255f }
        }

        init {
            // A ViewGroup skips onDraw unless this flag is cleared, so without it neither the
            // bubble nor the arrow would be drawn.
            setWillNotDraw(false)
            // The arrowSize strips above and below are left for the arrow, and the margin inside
            // them keeps the message off the bubble's edge.
            setPadding(margin, arrowSize + margin, margin, arrowSize + margin)
            addView(message)
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            // The endless pulse runs only while the view is attached; cancelling it on detach
            // stops the animation once the popup closes.
            pulse.start()
        }

        override fun onDetachedFromWindow() {
            pulse.cancel()
            super.onDetachedFromWindow()
        }

        override fun onDraw(canvas: Canvas) {
            val top = arrowSize.toFloat()
            val bottom = (height - arrowSize).toFloat()
            canvas.drawRoundRect(0f, top, width.toFloat(), bottom, margin / 2f, margin / 2f, paint)
            val base = if (arrowOnTop) top else bottom
            arrow.reset()
            // The triangle's base runs along the body's edge from arrowX to arrowX + 2 ×
            // arrowSize, and its tip is centred at arrowX + arrowSize.
            arrow.moveTo(arrowX.toFloat(), base)
            arrow.lineTo(arrowX + arrowSize.toFloat(), if (arrowOnTop) 0f else height.toFloat())
            arrow.lineTo(arrowX + 2f * arrowSize, base)
            arrow.close()
            canvas.drawPath(arrow, paint)
        }
    }
}
