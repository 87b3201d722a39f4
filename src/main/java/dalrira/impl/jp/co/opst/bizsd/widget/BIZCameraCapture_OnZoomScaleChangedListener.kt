/*
 * Forwards each zoom scale change from BIZCameraCapture to an optional native functor, boxing the
 * float scale as the only argument; with no functor the change is dropped, and resetFunctor
 * disposes it.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.widget.BIZCameraCapture

class BIZCameraCapture_OnZoomScaleChangedListener(
        private val mOnZoomScaleChangedFunctor: NativeFunctor?
) : BIZCameraCapture.OnZoomScaleChangedListener, IFunctorResettable {
    override fun resetFunctor() {
        mOnZoomScaleChangedFunctor?.dispose()
    }

    override fun onZoomScaleChanged(scale: Float) {
        val functor = mOnZoomScaleChangedFunctor ?: return
        functor.invoke(arrayOf<Any?>(scale))
    }
}
