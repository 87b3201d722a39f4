/*
 * Drawable whose drawing is done by an optional native functor, which receives this drawable and
 * the canvas; without a functor draw paints nothing, and resetFunctor disposes the functor.
 */
package dalrira.impl.jp.co.opst.bizsd.util

import android.graphics.Canvas

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

class StatableDrawable(
        isStateful: Boolean, // 継承元のコンストラクタにあるので
        private val mDrawFunctor: NativeFunctor?
) : jp.co.galmemex.bizsd.util.StatableDrawable(isStateful), IFunctorResettable {
    override fun resetFunctor() {
        mDrawFunctor?.dispose()
    }

    override fun draw(canvas: Canvas) {
        val functor = mDrawFunctor ?: return
        functor.invoke(arrayOf<Any?>(this, canvas))
    }
}
