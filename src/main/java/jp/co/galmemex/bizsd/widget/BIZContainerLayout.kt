/*
 * Lays out children at absolute x/y positions from its own LayoutParams and sends every touch
 * through pinch and gesture detectors before the children see it. onMeasure sizes the container to
 * the furthest right and bottom edges of its visible children, and onLayout places each child at
 * its x/y. Scroll changes are collapsed into one scroll-finished report. Listeners are replaced
 * through setters, and resetFunctor clears four of them and resets the gesture listener.
 */
package jp.co.galmemex.bizsd.widget

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import dalrira.IFunctorResettable
import dalrira.util.NativeGestureListener

/**
 * The container the engine lays its forms into. Each child sits at the x/y of its [LayoutParams]
 * (relative to the scrolled content); touches go through the gesture listener, bracketed by the
 * before/after listeners. In the gesture listener's exclusive mode the children get no touches.
 */
open class BIZContainerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewGroup(context, attrs), IFunctorResettable {

    /** A child's size and its position in the container. */
    open class LayoutParams : ViewGroup.LayoutParams {
        /**
         * Offsets of the child's left and top edges from the container's origin, in pixels; both
         * are 0 unless given.
         */
        @JvmField var x: Int = 0
        @JvmField var y: Int = 0

        constructor(width: Int, height: Int, x: Int, y: Int) : super(width, height) {
            this.x = x
            this.y = y
        }

        constructor(width: Int, height: Int) : super(width, height)

        /**
         * Only another container LayoutParams brings its x and y; any other kind keeps its width
         * and height but lands at 0,0.
         */
        constructor(source: ViewGroup.LayoutParams) : super(source) {
            if (source is LayoutParams) {
                x = source.x
                y = source.y
            }
        }
    }

    interface OnSizeChangedListener {
        fun onSizeChanged(newWidth: Int, newHeight: Int)
    }

    interface OnScrollFinishedListener {
        fun onScrollFinished(scrollX: Int, scrollY: Int)
    }

    interface OnTouchBeforeGestureListener {
        fun onTouchBeforeGesture(ev: MotionEvent?)
    }

    interface OnTouchAfterGestureListener {
        fun onTouchAfterGesture(ev: MotionEvent?, isGestureHandled: Boolean)
    }

    /**
     * Declared before the two detectors, which take it at construction; Kotlin initializes
     * properties in declaration order.
     */
    val gestureListener = NativeGestureListener(this)
    private val gestureDetector = GestureDetector(context, gestureListener)
    private val scaleGestureDetector = ScaleGestureDetector(context, gestureListener)

    private var onFirstSizeChangedListener: (() -> Unit)? = null
    /**
     * Set on the first size change and never cleared, not even by resetFunctor, so the first-size
     * listener runs at most once per container.
     */
    private var isSizeChanged = false
    private var onSizeChangedListener: OnSizeChangedListener? = null
    private var onScrollFinishedListener: OnScrollFinishedListener? = null
    private var onTouchBeforeGestureListener: OnTouchBeforeGestureListener? = null
    private var onTouchAfterGestureListener: OnTouchAfterGestureListener? = null

    // Reports the scroll position once scrolling has rested for SCROLL_FINISHED_DELAY_MS.
    private val scrollFinished = Runnable {
        onScrollFinishedListener?.onScrollFinished(scrollX, scrollY)
    }

    fun setOnFirstSizeChangedListener(l: (() -> Unit)?) {
        onFirstSizeChangedListener = l
    }

    fun setOnSizeChangedListener(l: OnSizeChangedListener?) {
        IFunctorResettable.resetFunctor(onSizeChangedListener)
        onSizeChangedListener = l
    }

    fun setOnScrollFinishedListener(l: OnScrollFinishedListener?) {
        IFunctorResettable.resetFunctor(onScrollFinishedListener)
        onScrollFinishedListener = l
    }

    fun setOnTouchBeforeGestureListener(l: OnTouchBeforeGestureListener?) {
        IFunctorResettable.resetFunctor(onTouchBeforeGestureListener)
        onTouchBeforeGestureListener = l
    }

    fun setOnTouchAfterGestureListener(l: OnTouchAfterGestureListener?) {
        IFunctorResettable.resetFunctor(onTouchAfterGestureListener)
        onTouchAfterGestureListener = l
    }

    override fun resetFunctor() {
        setOnSizeChangedListener(null)
        setOnScrollFinishedListener(null)
        setOnTouchBeforeGestureListener(null)
        setOnTouchAfterGestureListener(null)
        gestureListener.resetFunctor()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        onSizeChangedListener?.onSizeChanged(w, h)
        if (!isSizeChanged) {
            isSizeChanged = true
            onFirstSizeChangedListener?.invoke()
        }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Each scroll step cancels the pending report and schedules a new one, so the listener
        // hears only after 100 ms without change. Steps at 0, 40 and 90 ms give one report at 190
        // ms, carrying the position at that moment.
        removeCallbacks(scrollFinished)
        postDelayed(scrollFinished, SCROLL_FINISHED_DELAY_MS)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        onTouchBeforeGestureListener?.onTouchBeforeGesture(ev)
        scaleGestureDetector.onTouchEvent(ev)
        // Both detectors see every event, but only this detector's result counts as handled.
        val handled = gestureDetector.onTouchEvent(ev)
        onTouchAfterGestureListener?.onTouchAfterGesture(ev, handled)
        // In exclusive mode the event is never dispatched to the children. Returning true, also
        // for ACTION_DOWN, keeps the rest of the gesture coming here.
        if (gestureListener.isExclusiveMode) return true
        return super.dispatchTouchEvent(ev) || handled
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var right = 0
        var bottom = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            // The cast holds for children added through addView, because checkLayoutParams makes
            // ViewGroup convert any other params with generateLayoutParams.
            val lp = child.layoutParams as LayoutParams
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            // Extents are edges, not sizes: a child at x=100 with width 50 and one at x=20 with
            // width 200 give right = 220.
            right = maxOf(right, lp.x + child.measuredWidth)
            bottom = maxOf(bottom, lp.y + child.measuredHeight)
        }
        setMeasuredDimension(
            resolveSize(maxOf(right, suggestedMinimumWidth), widthMeasureSpec),
            resolveSize(maxOf(bottom, suggestedMinimumHeight), heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            val lp = child.layoutParams as LayoutParams
            // Each child gets exactly its measured size at its x/y; the container's bounds and
            // padding play no part here.
            child.layout(lp.x, lp.y, lp.x + child.measuredWidth, lp.y + child.measuredHeight)
        }
    }

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams =
        LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams =
        LayoutParams(ViewGroup.LayoutParams(context, attrs))

    override fun generateLayoutParams(p: ViewGroup.LayoutParams): ViewGroup.LayoutParams = LayoutParams(p)

    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean = p is LayoutParams

    companion object {
        private const val SCROLL_FINISHED_DELAY_MS = 100L
    }
}
