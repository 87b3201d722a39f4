/*
 * Provides a radio button whose indicator is a state list of four bitmaps, one for each mix of
 * checked and enabled. The constructor installs the plain resource bitmaps. setRadioButtonScale
 * and setImage store a scale or custom icons in shared fields and then call updateIcon, which
 * rebuilds the indicator through getScaledBackgroundDrawable whenever either is in effect. Custom
 * icons get their disabled look from createDisabledBitmap. Taps never flip the checked state, so
 * checking is left to callers, and resetFunctor drops the click listener.
 */
package jp.co.galmemex.bizsd.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton

import androidx.core.app.ActivityCompat

import dalrira.IFunctorResettable
import dalrira.resetFunctor

import jp.co.galmemex.bizsd.v1.R

import kotlin.math.min

class BIZRadioButton(context: Context) : CompoundButton(context), IFunctorResettable {

    /**
     * Kept next to the one passed to the superclass so that resetFunctor can be called on it when
     * it is replaced.
     */
    private var onClickListener: View.OnClickListener? = null

    /**
     * One factor for both axes, taken as the smaller of the two passed to setRadioButtonScale; 1.0
     * means the resource bitmaps' own size.
     */
    private var scale = 1.0f
    /**
     * Custom icons from setImage; null means the matching resource bitmaps are used instead.
     */
    private var uncheckedIconBitmap: Bitmap? = null
    private var checkedIconBitmap: Bitmap? = null

    init {
        // Starts with the unscaled resource drawables; updateIcon replaces this once a scale or an
        // icon is set.
        buttonDrawable = getBackgroundDrawable()
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
    }

    companion object {
        /**
         * ラジオボタンの背景のWidth(ピクセル数)を返します。
         */
        @JvmStatic
        fun getBackgroundDrawableWidth(context: Context): Int {
            // If decoding yields null, the code falls through and returns 0.
            BitmapFactory.decodeResource(
                context.resources,
                R.drawable.radio_android_selected_active
            )?.apply {
                // A return inside apply leaves the whole function, not just the lambda.
                return this.width
            }
            return 0
        }
    }

    override fun resetFunctor() {
        setOnClickListener(null)
    }

    override fun setOnClickListener(l: View.OnClickListener?) {
        // The previous listener is reset before it is overwritten, so it is handled even when the
        // same or a null listener is passed in.
        onClickListener.resetFunctor()
        onClickListener = l
        super.setOnClickListener(l)
    }

    /**
     * A negative attribute id matches when that state is absent, so the four entries cover each
     * checked/enabled combination once.
     */
    fun getBackgroundDrawable(): Drawable {
        return StateListDrawable().apply {
            addState(
                intArrayOf(-android.R.attr.state_checked, android.R.attr.state_enabled),
                ActivityCompat.getDrawable(
                    context,
                    R.drawable.radio_android_unselected_active
                )
            )
            addState(
                intArrayOf(android.R.attr.state_checked, android.R.attr.state_enabled),
                ActivityCompat.getDrawable(
                    context,
                    R.drawable.radio_android_selected_active
                )
            )
            addState(
                intArrayOf(-android.R.attr.state_checked, -android.R.attr.state_enabled),
                ActivityCompat.getDrawable(
                    context,
                    R.drawable.radio_android_unselected_inactive
                )
            )
            addState(
                intArrayOf(android.R.attr.state_checked, -android.R.attr.state_enabled),
                ActivityCompat.getDrawable(
                    context,
                    R.drawable.radio_android_selected_inactive
                )
            )
        }
    }

    fun getScaledBackgroundDrawable(): Drawable {
        val statelistDrawable = StateListDrawable()

        // The selected-active bitmap is the size reference for all four scaled images, including
        // custom icons; this cast and the ones below throw if a resource is not a BitmapDrawable.
        val checkedDrawable = ActivityCompat.getDrawable(
            context,
            R.drawable.radio_android_selected_active
        ) as BitmapDrawable
        val bitmap = checkedDrawable.bitmap
        val orgWidth = bitmap.width
        val orgHeight = bitmap.height

        val uncheckedIconBitmap = this.uncheckedIconBitmap
        val checkedIconBitmap = this.checkedIconBitmap

        val unCheckedIcon: Bitmap
        val unCheckedDisabled: Bitmap
        val newUnCheckedWidth: Int
        val newUnCheckedHeight: Int

        if (uncheckedIconBitmap != null) {
            unCheckedIcon = uncheckedIconBitmap
            unCheckedDisabled = createDisabledBitmap(uncheckedIconBitmap)
            // Fits the icon's longer side to the scaled reference and keeps its aspect ratio; for
            // example, a reference width of 48 at scale 1.5 with a 100x50 icon gives 72 wide and
            // 50*72/100 = 36 high.
            if (uncheckedIconBitmap.width > uncheckedIconBitmap.height) {
                newUnCheckedWidth = (orgWidth * scale).toInt()
                newUnCheckedHeight =
                    (uncheckedIconBitmap.height.toFloat() * newUnCheckedWidth / uncheckedIconBitmap.width).toInt()
            } else {
                newUnCheckedHeight = (orgHeight * scale).toInt()
                newUnCheckedWidth =
                    (uncheckedIconBitmap.width.toFloat() * newUnCheckedHeight / uncheckedIconBitmap.height).toInt()
            }
        } else {
            val unCheckedDrawable = ActivityCompat.getDrawable(
                context,
                R.drawable.radio_android_unselected_active
            ) as BitmapDrawable
            unCheckedIcon = unCheckedDrawable.bitmap
            val unCheckedDisableDrawable = ActivityCompat.getDrawable(
                context,
                R.drawable.radio_android_unselected_inactive
            ) as BitmapDrawable
            unCheckedDisabled = unCheckedDisableDrawable.bitmap

            // Resource bitmaps are scaled on both axes by the same factor; the disabled image
            // comes from the inactive resource, not from createDisabledBitmap.
            newUnCheckedWidth = (orgWidth * scale).toInt()
            newUnCheckedHeight = (orgHeight * scale).toInt()
        }

        // Sizes below 1, as with a scale near or at 0, are raised to 1 because createScaledBitmap
        // rejects zero or negative sizes.
        val unCheckDrawable = BitmapDrawable(
            resources, Bitmap.createScaledBitmap(
                unCheckedIcon, if(newUnCheckedWidth < 1) 1 else newUnCheckedWidth, if(newUnCheckedHeight < 1) 1 else newUnCheckedHeight, true
            )
        )
        val unCheckDisableDrawable = BitmapDrawable(
            resources, Bitmap.createScaledBitmap(
                unCheckedDisabled, if(newUnCheckedWidth < 1) 1 else newUnCheckedWidth, if(newUnCheckedHeight < 1) 1 else newUnCheckedHeight, true
            )
        )
        val checkedIcon: Bitmap
        val checkedDisabled: Bitmap
        val newCheckedWidth: Int
        val newCheckedHeight: Int

        // Same sizing rules as the unchecked branch, worked out separately so checked and
        // unchecked icons of different shapes each keep their own ratio.
        if (checkedIconBitmap != null) {
            checkedIcon = checkedIconBitmap
            checkedDisabled = createDisabledBitmap(checkedIconBitmap)
            if (checkedIconBitmap.width > checkedIconBitmap.height) {
                newCheckedWidth = (orgWidth * scale).toInt()
                newCheckedHeight =
                    (checkedIconBitmap.height.toFloat() * newCheckedWidth / checkedIconBitmap.width).toInt()
            } else {
                newCheckedHeight = (orgHeight * scale).toInt()
                newCheckedWidth =
                    (checkedIconBitmap.width.toFloat() * newCheckedHeight / checkedIconBitmap.height).toInt()
            }
        } else {
            val checkedDrawable = ActivityCompat.getDrawable(
                context,
                R.drawable.radio_android_selected_active
            ) as BitmapDrawable
            checkedIcon = checkedDrawable.bitmap
            val checkedDisableDrawable = ActivityCompat.getDrawable(
                context,
                R.drawable.radio_android_selected_inactive
            ) as BitmapDrawable
            checkedDisabled = checkedDisableDrawable.bitmap

            newCheckedWidth = (orgWidth * scale).toInt()
            newCheckedHeight = (orgHeight * scale).toInt()
        }

        val checkDrawable = BitmapDrawable(
            resources, Bitmap.createScaledBitmap(
                checkedIcon,
                if(newCheckedWidth < 1) 1 else newCheckedWidth, if(newCheckedHeight < 1) 1 else newCheckedHeight, true
            )
        )
        val checkDisableDrawable = BitmapDrawable(
            resources, Bitmap.createScaledBitmap(
                checkedDisabled,
                if(newCheckedWidth < 1) 1 else newCheckedWidth, if(newCheckedHeight < 1) 1 else newCheckedHeight, true
            )
        )
        // Same four state sets as getBackgroundDrawable, so switching between the two drawables
        // keeps state matching the same.
        statelistDrawable.apply {
            addState(intArrayOf(-android.R.attr.state_checked, android.R.attr.state_enabled), unCheckDrawable)
            addState(intArrayOf(android.R.attr.state_checked, android.R.attr.state_enabled), checkDrawable)
            addState(intArrayOf(-android.R.attr.state_checked, -android.R.attr.state_enabled), unCheckDisableDrawable)
            addState(intArrayOf(android.R.attr.state_checked, -android.R.attr.state_enabled), checkDisableDrawable)
        }
        return statelistDrawable
    }

    /**
     * Makes a faded copy of the same size: the matrix sets each color channel to a quarter of its
     * value plus 192 and keeps alpha, so black becomes 192 and white stays at 255 after clamping.
     */
    private fun createDisabledBitmap(orgBitmap: Bitmap): Bitmap {
        val width = orgBitmap.width
        val height = orgBitmap.height
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        val colorMatrix = ColorMatrix(
            floatArrayOf(0.25f, 0f, 0f, 0f, 192f, 0f, 0.25f, 0f, 0f, 192f, 0f, 0f, 0.25f, 0f, 192f, 0f, 0f, 0f, 1f, 0f)
        )
        paint.colorFilter = ColorMatrixColorFilter(colorMatrix)
        Canvas(bitmap).drawBitmap(orgBitmap, 0f, 0f, paint)
        return bitmap
    }

    /**
     * CompoundButton's click handling calls toggle, so with this empty a tap runs the click
     * listener but leaves isChecked unchanged.
     */
    override fun toggle() {
        // Override to do nothing
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // A button that is neither clickable nor long-clickable returns false so the touch falls
        // through to its parent.
        if (!isClickable && !isLongClickable) {
            return false
        }
        return super.onTouchEvent(ev)
    }

    fun setRadioButtonScale(scaleX: Float, scaleY: Float) {
        // For example, scaleX 2.0 and scaleY 1.5 give 1.5, so the icon never outgrows the tighter
        // axis.
        this.scale = min(scaleX, scaleY)
        updateIcon()
    }

    fun setImage(checkedBitmap : Bitmap?,uncheckedBitmap : Bitmap?){
        this.checkedIconBitmap = checkedBitmap
        this.uncheckedIconBitmap = uncheckedBitmap
        updateIcon()
    }

    private fun updateIcon() {
        // Because && binds before ||, this reads (scale > 0 and not 1) or any custom icon; a scale
        // of 0 or less with no icons falls back to the plain drawable.
        buttonDrawable = if (scale > 0 && scale != 1f || checkedIconBitmap != null || uncheckedIconBitmap != null) {
            getScaledBackgroundDrawable()
        } else {
            getBackgroundDrawable()
        }
        // Pushes the current checked/enabled state into the new drawable so it shows the right
        // image right away.
        drawableStateChanged()
    }
}
