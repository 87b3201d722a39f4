/*
 * Each property passes the receiver to TypedValue.applyDimension as a dip or sp amount with the
 * system display metrics and returns the pixel result. The Int forms truncate, so 10 at density
 * 2.75 gives 27.
 */
package jp.co.galmemex.bizsd.util

import android.content.res.Resources
import android.util.TypedValue

val Int.pxToDp : Int
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this.toFloat(),
        Resources.getSystem().displayMetrics
    ).toInt()

val Int.pxToSp : Int
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        this.toFloat(),
        Resources.getSystem().displayMetrics
    ).toInt()

val Float.pxToDp : Float
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this,
        Resources.getSystem().displayMetrics
    )

val Float.pxToSp : Float
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        this,
        Resources.getSystem().displayMetrics
    )
