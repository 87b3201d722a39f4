/*
 * Adapts up to three optional native functors to Android's surface holder callback, forwarding the
 * holder and, on change, its pixel format and size. Missing functors make the matching callback do
 * nothing, and resetFunctor disposes those present.
 */
package dalrira.impl.android.view

import android.view.SurfaceHolder

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

internal class SurfaceHolder_Callback(private val mSurfaceChangedFunctor: NativeFunctor?, private val mSurfaceCreatedFunctor: NativeFunctor?, private val mSurfaceDestroyedFunctor: NativeFunctor?) : SurfaceHolder.Callback, IFunctorResettable {
    override fun resetFunctor() {
        mSurfaceChangedFunctor?.dispose()
        mSurfaceCreatedFunctor?.dispose()
        mSurfaceDestroyedFunctor?.dispose()
    }

    /**
     * Android calls this at least once after surfaceCreated, so the functor receives the first
     * width and height here.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if(mSurfaceChangedFunctor === null) return
        mSurfaceChangedFunctor.invoke(holder, format, width, height)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        if(mSurfaceCreatedFunctor === null) return
        mSurfaceCreatedFunctor.invoke(holder)
    }

    /**
     * Once this returns, Android treats the surface as gone, so the functor must stop drawing
     * before it returns.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        if(mSurfaceDestroyedFunctor === null) return
        mSurfaceDestroyedFunctor.invoke(holder)
    }
}
