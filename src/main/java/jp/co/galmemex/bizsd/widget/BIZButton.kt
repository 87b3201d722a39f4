/*
 * Provides a button view that drops AppCompat's press elevation and text transformation, and takes
 * its padding from a drawable resource. Click and long-click listeners are kept in fields, so
 * replacing one, or calling resetFunctor, first hands the old listener to
 * IFunctorResettable.resetFunctor. The getBackgroundDrawable overloads all feed
 * getBackgroundDrawableInternal, which picks default or caller colors and builds a
 * StateListDrawable over pressed and enabled states. The companion instead loads one of four fixed
 * drawable resources.
 */
package jp.co.galmemex.bizsd.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.MotionEvent
import android.view.View
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ActivityCompat
import dalrira.IFunctorResettable
import dalrira.resetFunctor
import jp.co.galmemex.bizsd.v1.R
import kotlin.math.max

/**
 * 本SDKに実装されているボタンのビューです。
 */
class BIZButton(context: Context) : AppCompatButton(context), IFunctorResettable
{
    // Filled from the pressed-active drawable's padding in init and applied as the button's own
    // padding.
    private val defaultPadding:Rect = Rect()

    private var onClickListener:View.OnClickListener? = null
    private var onLongClickListener:View.OnLongClickListener? = null

    init
    {
        // suppress overriding Z-value for button pressed state
        this.stateListAnimator = null

        // suppress system default transformation for the TextView
        this.transformationMethod = null

        this.isVerticalScrollBarEnabled = false
        this.isHorizontalScrollBarEnabled = false

        // use the padding of the pressed button drawable
        val drawable = ActivityCompat.getDrawable(context, R.drawable.button_android_pushed_active)
        drawable?.getPadding(defaultPadding)

        this.setPadding(defaultPadding.left, defaultPadding.top, defaultPadding.right, defaultPadding.bottom)
    }

    /**
     * @suppress
     */
    override fun resetFunctor()
    {
        // Goes through the overrides below, so both stored listeners are reset and cleared.
        this.setOnClickListener(null)
        this.setOnLongClickListener(null)
    }

    override fun setOnClickListener(l: View.OnClickListener?)
    {
        // The old listener is passed to IFunctorResettable.resetFunctor before the field is
        // replaced. Setting the same listener again passes it in and then stores it once more.
        IFunctorResettable.resetFunctor(this.onClickListener)
        this.onClickListener = l
        super.setOnClickListener(l)
    }

    override fun setOnLongClickListener(l: View.OnLongClickListener?)
    {
        IFunctorResettable.resetFunctor(this.onLongClickListener)
        this.onLongClickListener = l
        super.setOnLongClickListener(l)
    }

    fun getBackgroundDrawable():Drawable { return getBackgroundDrawableInternal() }

    fun getBackgroundDrawable(desiredCornerRadius:Float, backgroundColor:Int, borderColor:Int):Drawable { return getBackgroundDrawableInternal(desiredCornerRadius, backgroundColor, borderColor) }

    fun getBackgroundDrawable(desiredCornerRadius:Float):Drawable { return getBackgroundDrawableInternal(desiredCornerRadius, null, null) }

    fun getBackgroundDrawableSpecifyBgColor(desiredCornerRadius:Float, @ColorInt bgColor:Int):Drawable { return getBackgroundDrawableInternal(desiredCornerRadius, bgColor, null) }

    fun getBackgroundDrawableSpecifyBorderColor(desiredCornerRadius:Float, @ColorInt borderColor:Int):Drawable { return getBackgroundDrawableInternal(desiredCornerRadius, null, borderColor) }

    // Lowers the HSV value by 0.15, clamped at 0, and keeps hue and saturation. For example, 0.9
    // becomes 0.75 and 0.1 becomes 0. HSVToColor returns an opaque color.
    private fun makeDark(originalColor:Int):Int
    {
        val hsv = FloatArray(3)
        Color.colorToHSV(originalColor, hsv)

        hsv[2] = max(hsv[2] - 0.15f, 0.0f)

        return Color.HSVToColor(hsv)
    }

    private fun getBackgroundDrawableInternal(desiredCornerRadius:Float = 0.0f, backgroundColor:Int? = null, borderColor:Int? = null):Drawable
    {
        val resources = this.getResources()

        // Two-stop top-to-bottom fills. With a caller color C, the normal pair is C then darker C,
        // and the pressed pair below is darker C then C.
        val activeColor = intArrayOf(Color.parseColor("#FAFAFA"), Color.parseColor("#C2C2C2"))
        if (backgroundColor != null) {
            activeColor[0] = backgroundColor
            activeColor[1] = makeDark(backgroundColor)
        }

        val deactiveColor = intArrayOf(Color.parseColor("#C2C2C2"), Color.parseColor("#EEEEEE"))
        if (backgroundColor != null) {
            deactiveColor[0] = makeDark(backgroundColor)
            deactiveColor[1] = backgroundColor
        }

        // A caller border color is used for both enabled and disabled states; only the defaults
        // differ.
        val activeBorderColor = if (borderColor != null) borderColor else Color.parseColor("#4D4D4D")

        val deactiveBorderColor = if (borderColor != null) borderColor else Color.parseColor("#999999")

        val strokeWidthDp = 1
        // 1 dp converted to pixels and truncated; at density 2.75 this gives 2 px.
        val borderWidth = (strokeWidthDp * resources.displayMetrics.density).toInt()

        val cornerRadiusDp = 3f
        // desiredCornerRadius is in dp, and zero or negative falls back to 3 dp. For example, at
        // density 2.0 the fallback is 6 px.
        val cornerRadius =
            if (desiredCornerRadius > 0.0f) desiredCornerRadius * resources.displayMetrics.density else cornerRadiusDp * resources.displayMetrics.density

        // The four state sets below cover each pressed/enabled combination exactly once, so the
        // first-match rule always picks exactly one.
        val stateListToggle = StateListDrawable()

        val stateUnpressedActive = intArrayOf(-android.R.attr.state_pressed, android.R.attr.state_enabled)
        val drawableUnpressedActive = GradientDrawable()
        drawableUnpressedActive.cornerRadius = cornerRadius
        drawableUnpressedActive.colors = activeColor
        drawableUnpressedActive.orientation = GradientDrawable.Orientation.TOP_BOTTOM
        drawableUnpressedActive.setStroke(borderWidth, activeBorderColor)

        stateListToggle.addState(stateUnpressedActive, drawableUnpressedActive)

        val statePressedActive = intArrayOf(android.R.attr.state_pressed, android.R.attr.state_enabled)
        val drawablePressedActive = GradientDrawable()
        drawablePressedActive.cornerRadius = cornerRadius
        drawablePressedActive.colors = deactiveColor // intentionally reversed
        drawablePressedActive.orientation = GradientDrawable.Orientation.TOP_BOTTOM
        drawablePressedActive.setStroke(borderWidth, activeBorderColor)

        stateListToggle.addState(statePressedActive, drawablePressedActive)

        // Disabled states keep the enabled fills and differ only by the border color.
        val stateNg1 = intArrayOf(-android.R.attr.state_pressed, -android.R.attr.state_enabled)
        val drawableNg1 = GradientDrawable()
        drawableNg1.cornerRadius = cornerRadius
        drawableNg1.colors = activeColor
        drawableNg1.orientation = GradientDrawable.Orientation.TOP_BOTTOM
        drawableNg1.setStroke(borderWidth, deactiveBorderColor)

        stateListToggle.addState(stateNg1, drawableNg1)

        val stateNg2 = intArrayOf(android.R.attr.state_pressed, -android.R.attr.state_enabled)
        val drawableNg2 = GradientDrawable()
        drawableNg2.cornerRadius = cornerRadius
        drawableNg2.colors = deactiveColor // intentionally reversed
        drawableNg2.orientation = GradientDrawable.Orientation.TOP_BOTTOM
        drawableNg2.setStroke(borderWidth, deactiveBorderColor)

        stateListToggle.addState(stateNg2, drawableNg2)

        return stateListToggle
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean
    {
        // A non-clickable button reports the touch as unhandled, so no press state or click
        // happens.
        if (!isClickable) return false

        return super.onTouchEvent(ev)
    }

    companion object {
        /**
         * Picks one of four drawable resources by pressed and active. Null is passed through if
         * the lookup returns null.
         */
        @JvmStatic
        fun getBackgroundDrawableSingle(context: Context, pressed: Boolean, active: Boolean):Drawable?
        {
            if (pressed) {
                return if (active) ActivityCompat.getDrawable(context, R.drawable.button_android_pushed_active)
                    else ActivityCompat.getDrawable(context, R.drawable.button_android_pushed_inactive)
            } else {
                return if (active) ActivityCompat.getDrawable(context, R.drawable.button_android_unpushed_active)
                    else ActivityCompat.getDrawable(context, R.drawable.button_android_unpushed_inactive)
            }
        }
    }
}
