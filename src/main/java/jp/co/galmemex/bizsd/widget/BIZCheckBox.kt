/*
 * Implements a check box whose button image is a StateListDrawable with one icon for each
 * combination of checked and enabled. By default the icons are the four check_android resources.
 * setImage and setCheckBoxScale store custom bitmaps or a scale and then call updateIcon, which
 * rebuilds the drawable; custom bitmaps are scaled and also given a greyed-out disabled copy.
 * Because toggle does nothing, clicks never flip the checked state, so it changes only through
 * setChecked. The click listener is also kept in a field, so the previous one can be reset when it
 * is replaced.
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
import android.widget.CompoundButton

import androidx.core.app.ActivityCompat

import dalrira.IFunctorResettable
import dalrira.resetFunctor

import jp.co.galmemex.bizsd.v1.R

@Suppress("unused")
class BIZCheckBox : CompoundButton, IFunctorResettable {

  companion object {

    @JvmStatic
    fun getBackgroundDrawableSingle(context: Context, checked: Boolean, active: Boolean): Drawable? {
      // Picks the selected or unselected icon by checked, and its active or inactive variant by
      // active. Returns null if the resource can't be loaded.
      return when {
        checked && active -> ActivityCompat.getDrawable(context, R.drawable.check_android_selected_active)
        checked -> ActivityCompat.getDrawable(context, R.drawable.check_android_selected_inactive)
        active -> ActivityCompat.getDrawable(context, R.drawable.check_android_unselected_active)
        else -> ActivityCompat.getDrawable(context, R.drawable.check_android_unselected_inactive)
      }
    }

    /**
     * Decodes the selected-active icon only to read its pixel width, and returns 0 instead of
     * throwing when decodeResource yields null.
     */
    @JvmStatic
    fun getBackgroundDrawableWidth(context: Context): Int {
      val image = BitmapFactory.decodeResource(
        context.resources,
        R.drawable.check_android_selected_active
      )
      image ?: return 0
      return image.width
    }
  }


  /** checked時アイコンのビットマップ. */
  private var checkedIconBitmap: Bitmap? = null

  /** 倍率. */
  private var scale: Float = 1.0f

  /** unchecked時アイコンのビットマップ. */
  private var uncheckedIconBitmap: Bitmap? = null

  /**
   * Mirrors the listener passed to the superclass, so that setOnClickListener can reset the old
   * one before replacing it.
   */
  private var onClickListener: OnClickListener? = null


  /**
   * コンストラクタ
   *
   * @param context コンテキスト
   */
  constructor(context: Context) : super(context) {
    // Installs the default four-state icons at once; no scaled drawable is built until setImage or
    // setCheckBoxScale is called.
    this.buttonDrawable = this.getBackgroundDrawable()
    this.isVerticalScrollBarEnabled = false
    this.isHorizontalScrollBarEnabled = false
  }

  override fun resetFunctor() {
    // Clearing goes through setOnClickListener, so the stored listener is reset as well as being
    // removed from the superclass.
    this.setOnClickListener(null)
  }

  override fun setOnClickListener(l: OnClickListener?) {
    // Resets the outgoing listener first; on the first call, or when no listener was set, this is
    // called on null.
    this.onClickListener.resetFunctor()
    this.onClickListener = l
    super.setOnClickListener(l)
  }


  /**
   * 背景の設定.
   *
   * @return 背景
   */
  fun getBackgroundDrawable(): Drawable? {

    // Each of the four entries names both checked and enabled, so exactly one entry matches any
    // view state and the order of the addState calls does not decide the result.
    val drawable = StateListDrawable()

    drawable.addState(
      intArrayOf(-android.R.attr.state_checked, android.R.attr.state_enabled),
      ActivityCompat.getDrawable(this.context, R.drawable.check_android_unselected_active)
    )

    drawable.addState(
      intArrayOf(android.R.attr.state_checked, android.R.attr.state_enabled),
      ActivityCompat.getDrawable(this.context, R.drawable.check_android_selected_active)
    )

    drawable.addState(
      intArrayOf(-android.R.attr.state_checked, -android.R.attr.state_enabled),
      ActivityCompat.getDrawable(this.context, R.drawable.check_android_unselected_inactive)
    )

    drawable.addState(
      intArrayOf(android.R.attr.state_checked, -android.R.attr.state_enabled),
      ActivityCompat.getDrawable(this.context, R.drawable.check_android_selected_inactive)
    )

    return drawable
  }


  /**
   * 背景の設定.
   *
   * @return 背景
   */
  private fun getScaledBackgroundDrawable(): Drawable {

    // Both icon sizes come from the default selected-active bitmap's size times scale, while
    // custom bitmaps keep only their own aspect ratio. Every resource read here must be a
    // BitmapDrawable, or the cast fails.
    val drawable = StateListDrawable()

    val checkedImage = ActivityCompat.getDrawable(
      this.context,
      R.drawable.check_android_selected_active
    ) as BitmapDrawable

    val width = checkedImage.bitmap.width
    val height = checkedImage.bitmap.height

    val uncheckedBitmap: Bitmap
    val uncheckedInactiveBitmap: Bitmap
    val uncheckedWidth: Int
    val uncheckedHeight: Int

    val uncheckedIcon = this.uncheckedIconBitmap
    // For a custom unchecked icon, the disabled look is computed from the icon instead of loaded
    // from a resource.
    if (uncheckedIcon != null) {

      uncheckedBitmap = uncheckedIcon
      uncheckedInactiveBitmap = this.createDisabledBitmap(uncheckedIcon)

      // The longer side is fitted to the base size times scale, and the other side follows the
      // aspect ratio. For example, a 48x48 base, scale 2 and a 100x50 icon give width 96 and
      // height 50*96/100 = 48.
      if (uncheckedIcon.width > uncheckedIcon.height) {
        uncheckedWidth = (width.toFloat() * this.scale).toInt()
        uncheckedHeight = (uncheckedIcon.height.toFloat() * uncheckedWidth / uncheckedIcon.width).toInt()
      } else {
        uncheckedHeight = (height.toFloat() * this.scale).toInt()
        uncheckedWidth = (uncheckedIcon.width.toFloat() * uncheckedHeight / uncheckedIcon.height).toInt()
      }

    } else {

      // With no custom icon, the unselected resources are scaled to base size times scale, so at
      // scale 1.5 a 48x48 icon becomes 72x72.
      val drawableUnchecked = ActivityCompat.getDrawable(
        this.context,
        R.drawable.check_android_unselected_active
      ) as BitmapDrawable

      val drawableUncheckedInactive = ActivityCompat.getDrawable(
        this.context,
        R.drawable.check_android_unselected_inactive
      ) as BitmapDrawable

      uncheckedBitmap = drawableUnchecked.bitmap
      uncheckedInactiveBitmap = drawableUncheckedInactive.bitmap
      uncheckedWidth = (width.toFloat() * this.scale).toInt()
      uncheckedHeight = (height.toFloat() * this.scale).toInt()
    }

    // Clamped to 1 because createScaledBitmap rejects a zero or negative size. A scale of 0 or
    // below, or a thin icon, would produce one: a 200x1 icon on a 48 base gives height 1*48/200 =
    // 0, which is raised to 1.
    val finalUncheckedWidth: Int = if (uncheckedWidth < 1) 1 else uncheckedWidth
    val finalUncheckedHeight: Int = if (uncheckedHeight < 1) 1 else uncheckedHeight

    val uncheckedResource = this.resources
    // The scaled copies are wrapped with this view's resources, so the BitmapDrawable takes the
    // display density from them.
    val uncheckedActiveDrawable = BitmapDrawable(uncheckedResource,Bitmap.createScaledBitmap(uncheckedBitmap, finalUncheckedWidth, finalUncheckedHeight, true))

    val uncheckedInactiveResource = this.resources
    val uncheckedInactiveDrawable = BitmapDrawable(uncheckedInactiveResource,Bitmap.createScaledBitmap(uncheckedInactiveBitmap, finalUncheckedWidth, finalUncheckedHeight, true) )

    val checkedBitmap: Bitmap
    val checkedInactiveBitmap: Bitmap
    val checkedWidth: Int
    val checkedHeight: Int

    // Checked icons follow the same rules as the unchecked ones but get their own sizes, so the
    // two states may differ in size.
    val checkedIcon = this.checkedIconBitmap
    if (checkedIcon != null) {

      checkedBitmap = checkedIcon
      checkedInactiveBitmap = this.createDisabledBitmap(checkedIcon)

      if (checkedIcon.width > checkedIcon.height) {
        checkedWidth = (width.toFloat() * this.scale).toInt()
        checkedHeight = (checkedIcon.height.toFloat() * checkedWidth / checkedIcon.width).toInt()
      } else {
        checkedHeight = (height.toFloat() * this.scale).toInt()
        checkedWidth = (checkedIcon.width.toFloat() * checkedHeight / checkedIcon.height).toInt()
      }

    } else {

      val drawableChecked = ActivityCompat.getDrawable(
        this.context,
        R.drawable.check_android_selected_active
      ) as BitmapDrawable

      val drawableCheckedInactive = ActivityCompat.getDrawable(
        this.context,
        R.drawable.check_android_selected_inactive
      ) as BitmapDrawable

      checkedBitmap = drawableChecked.bitmap
      checkedInactiveBitmap = drawableCheckedInactive.bitmap
      checkedWidth = (width.toFloat() * this.scale).toInt()
      checkedHeight = (height.toFloat() * this.scale).toInt()
    }

    val finalCheckedWidth: Int = if (checkedWidth < 1) 1 else checkedWidth
    val finalCheckedHeight: Int = if (checkedHeight < 1) 1 else checkedHeight

    val checkedResource = this.resources
    val checkedActiveDrawable = BitmapDrawable(checkedResource,Bitmap.createScaledBitmap(checkedBitmap, finalCheckedWidth, finalCheckedHeight, true))

    val checkedInactiveResource = this.resources
    val checkedInactiveDrawable = BitmapDrawable(checkedInactiveResource,Bitmap.createScaledBitmap(checkedInactiveBitmap, finalCheckedWidth, finalCheckedHeight, true))

    // These are the same four disjoint state combinations as in getBackgroundDrawable, now holding
    // the scaled icons.
    drawable.addState(intArrayOf(-android.R.attr.state_checked, android.R.attr.state_enabled), uncheckedActiveDrawable)

    drawable.addState(intArrayOf(android.R.attr.state_checked, android.R.attr.state_enabled), checkedActiveDrawable)

    drawable.addState(intArrayOf(-android.R.attr.state_checked, -android.R.attr.state_enabled), uncheckedInactiveDrawable)

    drawable.addState(intArrayOf(android.R.attr.state_checked, -android.R.attr.state_enabled), checkedInactiveDrawable)

    return drawable
  }

  /**
   * 非活性状態のBitmapを生成する。
   *
   * @param bitmap 論理状態のBitmap
   * @return 無効状態時のBitmap
   */
  private fun createDisabledBitmap(bitmap: Bitmap): Bitmap {
    val factor = 0.25f
    val offset = 192.0f
    // Each colour channel becomes 0.25 times its value plus 192, clamped to 255, while alpha is
    // kept. Black turns to 192 and white to 255, so the icon fades toward light grey and keeps its
    // shape and transparency.
    val colorMatrix = ColorMatrix(floatArrayOf(factor, 0.0f, 0.0f, 0.0f, offset, 0.0f, factor, 0.0f, 0.0f, offset, 0.0f, 0.0f, factor, 0.0f, offset, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f))
    val paint = Paint().apply {
      this@apply.colorFilter = ColorMatrixColorFilter(colorMatrix)
    }
    // Bitmapを生成
    val targetBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
    // Canvasに描画
    Canvas(targetBitmap).drawBitmap(bitmap, 0f, 0f, paint);

    return targetBitmap
  }

  override fun onTouchEvent(ev: MotionEvent): Boolean {
    // A box that is neither clickable nor long-clickable consumes no touches, so no pressed state
    // is shown and the event goes back to the parent.
    if (!this.isClickable && !this.isLongClickable) {
      return false
    }
    return super.onTouchEvent(ev)
  }


  /**
   * 倍率の設定
   *
   * @param scaleX X方向の倍率
   * @param scaleY Y方向の倍率
   */
  fun setCheckBoxScale(scaleX: Float, scaleY: Float) {
    // Uses the smaller factor so the icon fits in both directions; scaleX 1.5 and scaleY 2 give
    // 1.5. Both icons are rebuilt at once.
    this.scale = Math.min(scaleX, scaleY)
    this.updateIcon()
  }


  /**
   * アイコンビットマップのセット
   *
   * @param checkedBitmap checked時アイコンビットマップ
   * @param uncheckedBitmap unchecked時アイコンビットマップ
   */
  fun setImage(
    checkedBitmap: Bitmap?,
    uncheckedBitmap: Bitmap?
  ) {
    // Either bitmap may be null; that state then falls back to the default resources at the
    // current scale.
    this.checkedIconBitmap = checkedBitmap
    this.uncheckedIconBitmap = uncheckedBitmap
    this.updateIcon()
  }

  /**
   * アイコンの再生成
   */
  private fun updateIcon() {

    // A scale of exactly 1, or any value not above 0, counts as unchanged.
    val isScaleChanged = this.scale > 0f && this.scale != 1.0f

    // The plain default list is used only when the scale is unchanged and there are no custom
    // bitmaps. Otherwise everything goes through getScaledBackgroundDrawable, where a scale of 0
    // or below shrinks icons to the 1-pixel minimum.
    val drawable: Drawable? = if (!isScaleChanged && null == this.checkedIconBitmap && null == this.uncheckedIconBitmap) {
      this.getBackgroundDrawable()
    } else {
      this.getScaledBackgroundDrawable()
    }

    this.buttonDrawable = drawable
    // Re-applies the current checked and enabled state, so the new list shows the matching icon at
    // once.
    this.drawableStateChanged()
  }

  /**
   * Left empty so that taps never change isChecked; CompoundButton's click handling calls toggle,
   * and any click listener still runs.
   */
  override fun toggle() {
    return
  }
}
