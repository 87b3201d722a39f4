/*
 * A Switch whose thumb and track are state-list drawables, built either from fixed shape resources
 * or, after setSwitchButtonScale or setImage, from rescaled shapes and caller-supplied bitmaps
 * with lightened copies for the disabled state. Both setters store their input in fields and call
 * updateIcon, which picks the scaled builders when the scale differs from 1 or any bitmap is set,
 * installs the results and reapplies the drawable state. Every checked change passes through one
 * internal CompoundButton listener that forwards it to the OnBizCheckedChangeListener with a flag
 * saying whether setSwitchChecked caused it. Replacing either listener first passes the old one to
 * IFunctorResettable.resetFunctor.
 */
package jp.co.galmemex.bizsd.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.MotionEvent
import android.widget.CompoundButton
import android.widget.Switch

import androidx.core.app.ActivityCompat

import dalrira.IFunctorResettable
import dalrira.resetFunctor

import java.util.concurrent.atomic.AtomicBoolean

import jp.co.galmemex.bizsd.v1.R

import kotlin.math.min

class BIZSwitchButton @JvmOverloads constructor(context: Context) : Switch(context),
    IFunctorResettable {
    /**
     * isLogical is true only for a change made through setSwitchChecked; user toggles and plain
     * setChecked calls report false.
     */
    interface OnBizCheckedChangeListener {
        fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean, isLogical: Boolean)
    }

    private var onCheckedChangeListener: OnBizCheckedChangeListener? = null
    /**
     * Set by setSwitchChecked just before super.setChecked, then read and cleared inside the
     * checked-change callback that call triggers.
     */
    private val mIsLogicalChangeState = AtomicBoolean(false)
    private var onClickListener: OnClickListener? = null
    /**
     * A null bitmap means that part is drawn from the shape resources instead.
     */
    private var thumbIconBitmap: Bitmap? = null
    private var trackCheckedIconBitmap: Bitmap? = null
    private var trackUncheckedIconBitmap: Bitmap? = null
    /**
     * Smaller of the two factors given to setSwitchButtonScale; 1 together with no bitmaps selects
     * the unscaled resource drawables in updateIcon.
     */
    private var scale = 1.0f
    /**
     * Read once at construction and used only to size the stroke of the scaled shapes.
     */
    private val density: Float = context.resources.displayMetrics.density

    init {
        // The getters below are overridden to build new state lists, so these assignments install
        // the resource-based drawables rather than keeping the platform defaults.
        thumbDrawable = this.thumbDrawable
        trackDrawable = this.trackDrawable
        background = null
        // The platform listener slot is taken here; outside code must use
        // setOnBizCheckedChangeListener, since calling setOnCheckedChangeListener would replace
        // this forwarding.
        setOnCheckedChangeListener { buttonView, isChecked ->
            if (onCheckedChangeListener != null) {
                onCheckedChangeListener!!.onCheckedChanged(
                    buttonView,
                    isChecked,
                    mIsLogicalChangeState.get()
                )
            }
            // Cleared after every callback, even with no listener set, so the flag covers exactly
            // one change.
            mIsLogicalChangeState.set(false)
        }
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
    }

    override fun resetFunctor() {
        // Going through the setters means each current listener is also passed to
        // IFunctorResettable.resetFunctor before being dropped.
        setOnBizCheckedChangeListener(null)
        setOnClickListener(null)
    }

    fun setOnBizCheckedChangeListener(l: OnBizCheckedChangeListener?) {
        val listener = onCheckedChangeListener
        if (listener != null) {
            // The outgoing listener is handed over before the field is overwritten, so the new one
            // is never passed by mistake.
            IFunctorResettable.resetFunctor(listener)
        }
        onCheckedChangeListener = l
    }

    override fun setOnClickListener(l: OnClickListener?) {
        val listener = onClickListener
        if (listener != null) {
            IFunctorResettable.resetFunctor(listener)
        }
        onClickListener = l
        // Kept in a field as well because the platform offers no getter to pass the old listener
        // on at the next replacement.
        super.setOnClickListener(l)
    }

    // Marks the next checked change as made by code rather than by the user
    fun setSwitchChecked(checked: Boolean) {
        // CompoundButton only fires its listener when the state actually changes; setting the flag
        // for a no-op call would leave it set and mislabel the next user toggle as logical.
        if (this.isChecked != checked) {
            mIsLogicalChangeState.set(true)
        }
        super.setChecked(checked)
    }

    /**
     * Each call builds a new state list, so reading thumbDrawable returns a fresh unscaled set,
     * not what updateIcon installed. The first matching entry wins, so the disabled entry comes
     * first and ignores pressed.
     */
    override fun getThumbDrawable(): Drawable {
        val drawables = StateListDrawable()
        drawables.addState(
            intArrayOf(-android.R.attr.state_enabled),
            ActivityCompat.getDrawable(context, R.drawable.switch_thumb_inactive)
        )
        drawables.addState(
            intArrayOf(
                android.R.attr.state_enabled,
                android.R.attr.state_pressed
            ), ActivityCompat.getDrawable(context, R.drawable.switch_thumb_pressed)
        )
        drawables.addState(
            intArrayOf(
                android.R.attr.state_enabled,
                -android.R.attr.state_pressed
            ), ActivityCompat.getDrawable(context, R.drawable.switch_thumb_active)
        )
        return drawables
    }

    /**
     * The four entries cover every enabled/checked combination, so the order does not affect which
     * one matches.
     */
    override fun getTrackDrawable(): Drawable {
        val drawables = StateListDrawable()
        drawables.addState(
            intArrayOf(
                -android.R.attr.state_enabled,
                -android.R.attr.state_checked
            ), ActivityCompat.getDrawable(context, R.drawable.switch_unchecked_bk_inactive)
        )
        drawables.addState(
            intArrayOf(
                android.R.attr.state_enabled,
                -android.R.attr.state_checked
            ), ActivityCompat.getDrawable(context, R.drawable.switch_unchecked_bk_active)
        )
        drawables.addState(
            intArrayOf(
                -android.R.attr.state_enabled,
                android.R.attr.state_checked
            ), ActivityCompat.getDrawable(context, R.drawable.switch_checked_bk_inactive)
        )
        drawables.addState(
            intArrayOf(
                android.R.attr.state_enabled,
                android.R.attr.state_checked
            ), ActivityCompat.getDrawable(context, R.drawable.switch_checked_bk_active)
        )
        return drawables
    }

    /**
     * Without a thumb bitmap, rebuilds the three thumb shapes at the current scale with a
     * density-based stroke; with one, fits the bitmap to the scaled thumb width and adds a
     * lightened copy for the disabled state.
     */
    fun getScaledThumbDrawable(): Drawable {
        val drawables = StateListDrawable()
        val base = ActivityCompat.getDrawable(
            context, R.drawable.switch_thumb_inactive
        ) as GradientDrawable?
        val baseWidth = base!!.intrinsicWidth
        if (thumbIconBitmap == null) {
            val colorPressed = Color.rgb(0x4b, 0x4b, 0x4b)
            val colorNormal = Color.rgb(0xab, 0xab, 0xab)
            // Stroke width truncates to an int and is held at 1 or more; density 2.0 and scale 0.4
            // give 0.8, which truncates to 0 and is raised to 1.
            var minimum = (1.0f * density * scale).toInt()
            if (minimum < 1) minimum = 1
            val primitive = ActivityCompat.getDrawable(
                context,
                R.drawable.switch_thumb_inactive
            )!!.mutate() as GradientDrawable
            val primitiveWidth = (primitive.intrinsicWidth * scale).toInt()
            val primitiveHeight = (primitive.intrinsicHeight * scale).toInt()
            primitive.setSize(
                primitiveWidth.coerceAtLeast(1),
                primitiveHeight.coerceAtLeast(1)
            )
            primitive.setStroke(minimum, colorNormal)
            val pressed = ActivityCompat.getDrawable(
                context,
                R.drawable.switch_thumb_pressed
            )!!.mutate() as GradientDrawable
            val pressedWidth = (pressed.intrinsicWidth * scale).toInt()
            val pressedHeight = (pressed.intrinsicHeight * scale).toInt()
            pressed.setSize(pressedWidth.coerceAtLeast(1), pressedHeight.coerceAtLeast(1))
            pressed.setStroke(minimum, colorPressed)
            val active = ActivityCompat.getDrawable(
                context,
                R.drawable.switch_thumb_active
            )!!.mutate() as GradientDrawable
            val activeWidth = (active.intrinsicWidth * scale).toInt()
            val activeHeight = (active.intrinsicHeight * scale).toInt()
            active.setSize(activeWidth.coerceAtLeast(1), activeHeight.coerceAtLeast(1))
            active.setStroke(minimum, colorPressed)
            // Disabled comes first, so a disabled thumb uses the primitive shape whether or not it
            // is pressed.
            drawables.addState(intArrayOf(-android.R.attr.state_enabled), primitive)
            drawables.addState(
                intArrayOf(
                    android.R.attr.state_enabled,
                    android.R.attr.state_pressed
                ), pressed
            )
            drawables.addState(
                intArrayOf(
                    android.R.attr.state_enabled,
                    -android.R.attr.state_pressed
                ), active
            )
        } else {
            // Fit the longer side of the icon to the scaled thumb width, keeping the aspect ratio
            val scaledWidth: Int
            val scaledHeight: Int
            // With a base width of 40 and scale 1.5, a 120x60 bitmap becomes 60x30, while a 60x120
            // bitmap becomes 30x60.
            if (thumbIconBitmap!!.width > thumbIconBitmap!!.height) {
                scaledWidth = (baseWidth * scale).toInt().coerceAtLeast(1)
                scaledHeight = (thumbIconBitmap!!.height.toFloat() * scaledWidth / thumbIconBitmap!!.width).toInt().coerceAtLeast(1)
            } else {
                scaledHeight = (baseWidth * scale).toInt().coerceAtLeast(1)
                scaledWidth = (thumbIconBitmap!!.width.toFloat() * scaledHeight / thumbIconBitmap!!.height).toInt().coerceAtLeast(1)
            }
            val scaled = Bitmap.createScaledBitmap(thumbIconBitmap!!, scaledWidth, scaledHeight, true)
            val enabled: Drawable = BitmapDrawable(resources, scaled)
            // The disabled copy is made from the full-size source and then scaled to the same
            // size, so both states have identical dimensions.
            val disabledBitmap = Bitmap.createScaledBitmap(
                createDisabledBitmap(thumbIconBitmap!!),
                scaledWidth,
                scaledHeight,
                true
            )
            val disabled: Drawable = BitmapDrawable(resources, disabledBitmap)
            // The bitmap thumb has only enabled and disabled entries, so pressing does not change
            // its look.
            drawables.addState(intArrayOf(android.R.attr.state_enabled), enabled)
            drawables.addState(intArrayOf(-android.R.attr.state_enabled), disabled)
        }
        return drawables
    }

    /**
     * Builds the unchecked and checked halves of the track separately, so either half can be a
     * bitmap while the other stays a rescaled shape.
     */
    fun getScaledTracDrawable(): Drawable {
        val drawables = StateListDrawable()
        val base = ActivityCompat.getDrawable(
            context, R.drawable.switch_thumb_inactive
        ) as GradientDrawable?
        val thumbWidth = base!!.intrinsicWidth.toFloat()
        // Corner radius is half the scaled thumb width; a thumb 40 wide at scale 1.5 gives a
        // radius of 30.
        val baseWidth = thumbWidth / 2.0f * scale
        val colorPressed = Color.rgb(0x4b, 0x4b, 0x4b)
        val colorNormal = Color.rgb(0xab, 0xab, 0xab)
        var minimum = (1.0f * density * scale).toInt()
        if (minimum < 1) minimum = 1
        if (trackUncheckedIconBitmap == null) {
            val disabled = ActivityCompat.getDrawable(
                context, R.drawable.switch_unchecked_bk_inactive
            )!!.mutate() as GradientDrawable
            disabled.cornerRadius = baseWidth
            disabled.setStroke(minimum, colorNormal)
            val normal = ActivityCompat.getDrawable(
                context, R.drawable.switch_unchecked_bk_active
            )!!.mutate() as GradientDrawable
            normal.cornerRadius = baseWidth
            normal.setStroke(minimum, colorPressed)
            drawables.addState(
                intArrayOf(
                    -android.R.attr.state_enabled,
                    -android.R.attr.state_checked
                ), disabled
            )
            drawables.addState(
                intArrayOf(
                    android.R.attr.state_enabled,
                    -android.R.attr.state_checked
                ), normal
            )
        } else {
            val right: Drawable?
            val disabled: Drawable?
            var scaled: Bitmap?
            // Track height follows the scaled thumb height
            var factor = (scale * thumbWidth).toInt()
            // Example: thumb width 40, scale 1 and a 120x60 thumb bitmap give 40 * 60 / 120 = 20;
            // a square or taller thumb bitmap keeps 40.
            if (thumbIconBitmap != null) {
                val width = thumbIconBitmap!!.width
                if (width > thumbIconBitmap!!.height) {
                    var thumbScaledWidth = (scale * thumbWidth).toInt()
                    thumbScaledWidth =
                        (thumbIconBitmap!!.height.toFloat() * thumbScaledWidth / thumbIconBitmap!!.width).toInt()
                    factor = thumbScaledWidth
                } else factor = (scale * thumbWidth).toInt()
            }
            // The unchecked bitmap keeps its aspect ratio at height factor; with factor 20 a
            // 100x50 bitmap becomes 40x20. Both sides are held at 1 or more.
            val scaledWidth = (factor.toFloat() * trackUncheckedIconBitmap!!.width / trackUncheckedIconBitmap!!.height).toInt().coerceAtLeast(1)
            val scaledHeight = factor.coerceAtLeast(1)
            scaled = Bitmap.createScaledBitmap(
                trackUncheckedIconBitmap!!,
                scaledWidth,
                scaledHeight,
                true
            )
            right = BitmapDrawable(resources, scaled)
            scaled = createDisabledBitmap(trackUncheckedIconBitmap!!)
            scaled = Bitmap.createScaledBitmap(scaled, scaledWidth, scaledHeight, true)
            disabled = BitmapDrawable(resources, scaled)
            drawables.addState(
                intArrayOf(
                    -android.R.attr.state_checked,
                    android.R.attr.state_enabled
                ), right
            )
            drawables.addState(
                intArrayOf(
                    -android.R.attr.state_checked,
                    -android.R.attr.state_enabled
                ), disabled
            )
        }
        // Decided independently of the unchecked half above, so a checked bitmap may be combined
        // with an unchecked shape.
        if (trackCheckedIconBitmap == null) {
            val disabled = ActivityCompat.getDrawable(
                context, R.drawable.switch_checked_bk_inactive
            )!!.mutate() as GradientDrawable
            disabled.cornerRadius = baseWidth
            disabled.setStroke(minimum, colorNormal)
            val normal = ActivityCompat.getDrawable(
                context, R.drawable.switch_checked_bk_active
            )!!.mutate() as GradientDrawable
            normal.cornerRadius = baseWidth
            normal.setStroke(minimum, colorPressed)
            drawables.addState(
                intArrayOf(
                    -android.R.attr.state_enabled,
                    android.R.attr.state_checked
                ), disabled
            )
            drawables.addState(
                intArrayOf(
                    android.R.attr.state_enabled,
                    android.R.attr.state_checked
                ), normal
            )
        } else {
            val right: Drawable
            val disabled: Drawable?
            var scaled: Bitmap?
            var factor = (thumbWidth * scale).toInt()
            if (thumbIconBitmap != null) {
                val width = thumbIconBitmap!!.width
                if (width > thumbIconBitmap!!.height) {
                    var thumbScaledWidth = (thumbWidth * scale).toInt()
                    thumbScaledWidth =
                        (thumbIconBitmap!!.height.toFloat() * thumbScaledWidth / thumbIconBitmap!!.width).toInt()
                    factor = thumbScaledWidth
                } else factor = (thumbWidth * scale).toInt()
            }
            // The checked bitmap is always stretched to twice the factor in width, whatever its
            // own aspect ratio; factor 20 gives 40x20.
            val scaledWidth = factor.coerceAtLeast(1) * 2
            val scaledHeight = factor.coerceAtLeast(1)
            scaled = Bitmap.createScaledBitmap(
                trackCheckedIconBitmap!!,
                scaledWidth,
                scaledHeight,
                true
            )
            right = BitmapDrawable(resources, scaled)
            scaled = createDisabledBitmap(trackCheckedIconBitmap!!)
            scaled = Bitmap.createScaledBitmap(scaled, scaledWidth, scaledHeight, true)
            disabled = BitmapDrawable(resources, scaled)
            drawables.addState(
                intArrayOf(
                    android.R.attr.state_checked,
                    android.R.attr.state_enabled
                ), right
            )
            drawables.addState(
                intArrayOf(
                    android.R.attr.state_checked,
                    -android.R.attr.state_enabled
                ), disabled
            )
        }
        return drawables
    }

    /**
     * Returns a new ARGB_8888 bitmap of the source's size, drawn through a color matrix; the
     * source is left unchanged.
     */
    private fun createDisabledBitmap(src: Bitmap): Bitmap {
        val ret = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        val offset = 192f
        // Each colour channel becomes 0.25 * c + 192 and alpha is kept, so channel 0 maps to 192
        // and 255 maps to 255.75, clamped to 255.
        val matrix = floatArrayOf(
            0.25f, 0.0f, 0.0f, 0.0f, offset,
            0.0f, 0.25f, 0.0f, 0.0f, offset,
            0.0f, 0.0f, 0.25f, 0.0f, offset,
            0.0f, 0.0f, 0.0f, 1.0f, 0.0f
        )
        val colorMatrixColorFilter = ColorMatrix(matrix)
        paint.colorFilter = ColorMatrixColorFilter(colorMatrixColorFilter)
        Canvas(ret).drawBitmap(src, 0f, 0f, paint)
        return ret
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Returning false skips Switch's drag and toggle handling entirely, so a non-clickable
        // switch neither consumes touches nor changes state.
        if (!isClickable) return false
        return super.onTouchEvent(ev)
    }

    fun setSwitchButtonScale(scaleX: Float, scaleY: Float) {
        // Uses the smaller factor so the drawables fit both axes; 0.8 and 1.2 give 0.8.
        scale = min(scaleX, scaleY)
        updateIcon()
    }

    fun setImage(
        thumbBitmap: Bitmap?,
        checkedTrackBitmap: Bitmap?,
        uncheckedTrackBitmap: Bitmap?
    ) {
        // Passing null for a part returns it to shapes; all three null with scale 1 restores the
        // resource drawables.
        thumbIconBitmap = thumbBitmap
        trackCheckedIconBitmap = checkedTrackBitmap
        trackUncheckedIconBitmap = uncheckedTrackBitmap
        updateIcon()
    }

    fun updateIcon() {
        val thumb: Drawable
        val track: Drawable
        // && binds before ||, so the scaled builders run when scale is positive and not 1, or when
        // any bitmap is set; a scale of 0 or below with no bitmaps falls back to the plain
        // getters.
        if (scale > 0f && scale != 1f || thumbIconBitmap != null || trackCheckedIconBitmap != null || trackUncheckedIconBitmap != null) {
            thumb = getScaledThumbDrawable()
            track = getScaledTracDrawable()
        } else {
            thumb = getThumbDrawable()
            track = getTrackDrawable()
        }
        thumbDrawable = thumb
        trackDrawable = track
        // Reapplies the current enabled, checked and pressed states so the new state lists show
        // the right entry at once.
        drawableStateChanged()
    }

    companion object {
        /**
         * The track is a shape drawable, which does not decode to a bitmap, so its intrinsic
         * width is read instead.
         */
        @JvmStatic
        fun getBackgroundDrawableWidth(context: Context): Int {
            val drawable =
                ActivityCompat.getDrawable(context, R.drawable.switch_checked_bk_active)
            // Gives 0 when the resource cannot be loaded.
            return drawable?.intrinsicWidth ?: 0
        }
    }
}
