/*
 * Hosts a SurfaceView on a black background and sizes it to keep a preview's aspect ratio inside
 * the frame, centring it with margins. initView must run first, since it creates the surface and
 * registers the layout hook. setPreviewAspect stores height over width and resizes only once the
 * surface exists, and later size changes of the frame resize it again.
 */
package jp.co.galmemex.bizsd.widget

import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import android.util.AttributeSet
import android.view.SurfaceView
import android.widget.FrameLayout

class BIZPlayerView: FrameLayout{

    var surfaceView: SurfaceView? = null
    var mPreviewAspect = 1f
    var mLayoutChangedListener: LayoutChangedListener? = null
    interface LayoutChangedListener {
        fun onLayoutChanged()
    }
    var mCtx: Context
    constructor(context: Context) : super(context) {
        mCtx = context
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        mCtx = context
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        mCtx = context
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        mCtx = context
    }

    fun initView(){
        surfaceView = SurfaceView(mCtx)
        addView(surfaceView)
        setBackgroundColor(Color.BLACK)
        val playerView = this
        this.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            mLayoutChangedListener?.onLayoutChanged()
            // The listener hears every layout pass, but the surface is resized only when the
            // frame's width or height changed.
            if (oldRight - oldLeft != right - left || oldBottom - oldTop != bottom - top) {
                playerView.updateView()
            }
        }
    }

    fun setOnLayoutChangedListener(listener: LayoutChangedListener?) {
        mLayoutChangedListener = listener
    }

    fun setPreviewAspect(previewWidth: Int, previewHeight: Int) {
        mPreviewAspect = previewHeight.toFloat() / previewWidth.toFloat()
        if (surfaceView != null) {
            updateView()
        }
    }

    private fun updateView() {
        // A zero aspect, as from a preview height of 0, leaves the surface untouched.
        if (mPreviewAspect == 0f) {
            return
        }
        val viewRect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        val viewAspect = viewRect.height() / viewRect.width()
        val lp = surfaceView!!.layoutParams as FrameLayout.LayoutParams
        var rWidth = width
        var rHeight = height
        // Example: a 1000x500 frame (aspect 0.5) with a 640x480 preview (0.75) takes this branch,
        // giving width 500 / 0.75 = 666 and side margins (1000 - 666) / 2 = 167.
        if (mPreviewAspect > viewAspect) {
            rWidth = (rHeight / mPreviewAspect).toInt()
            lp.bottomMargin = 0
            lp.topMargin = lp.bottomMargin
            lp.rightMargin = (width - rWidth) / 2
            lp.leftMargin = lp.rightMargin
        } else {
            // The preview is relatively wider, so it fills the width and the leftover height is
            // split into equal top and bottom margins.
            rHeight = (rWidth * mPreviewAspect).toInt()
            lp.bottomMargin = (height - rHeight) / 2
            lp.topMargin = lp.bottomMargin
            lp.rightMargin = 0
            lp.leftMargin = lp.rightMargin
        }
        lp.width = rWidth
        lp.height = rHeight
        surfaceView!!.layoutParams = lp
    }

}
