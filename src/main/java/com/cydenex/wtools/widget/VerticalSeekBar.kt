/*
 * Shows a standard SeekBar on its side. Measuring and size changes reach the superclass with width
 * and height swapped, and drawing turns the canvas a quarter turn. A touch sets progress from its
 * y coordinate, hands the size to the superclass again so the thumb moves, then passes the new
 * progress to the one wrapper listener, if one was set.
 */
package com.cydenex.wtools.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.SeekBar

/**
 * SeekBar shown and dragged vertically: the bottom is 0 and the top is max. Drags are reported to
 * the wrapper listener with the new progress.
 */
class VerticalSeekBar : SeekBar {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    interface onSeekBarChangeListenerWrapper {
        fun onSeekBarChange(progress: Int)
    }

    private var listenerWrapper: onSeekBarChangeListenerWrapper? = null

    fun setOnSeekBarChangeListenerWrapper(listener: onSeekBarChangeListenerWrapper) {
        listenerWrapper = listener
    }

    // The horizontal bar is laid out and drawn with width and height swapped, then turned.
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(h, w, oldh, oldw)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec)
        // The superclass measured the swapped specs, so its width is the bar's length; swapping
        // the result back makes that length the view's height.
        setMeasuredDimension(measuredHeight, measuredWidth)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.rotate(-90f)
        // After the quarter turn counterclockwise, local x runs upward; shifting by -height puts
        // local x = 0 on the bottom edge, where progress 0 is drawn.
        canvas.translate(-height.toFloat(), 0f)
        super.onDraw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) {
            return false
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // y counts down from the top: with max 100 and height 200, y = 50 gives 100 - 25 =
                // 75, and y = 200 gives 0.
                progress = max - (max * event.y / height).toInt()
                // Places the thumb at the new progress.
                onSizeChanged(width, height, 0, 0)
                listenerWrapper?.onSeekBarChange(progress)
            }
        }
        return true
    }
}
