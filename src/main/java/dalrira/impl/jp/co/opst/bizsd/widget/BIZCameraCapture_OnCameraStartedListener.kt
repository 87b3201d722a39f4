/*
 * Notifies an optional native functor, with no arguments, when BIZCameraCapture reports that the
 * camera has started; a missing functor makes this do nothing, and resetFunctor disposes it.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.widget.BIZCameraCapture

class BIZCameraCapture_OnCameraStartedListener(
        private val mOnCameraStartedFunctor: NativeFunctor?
) : BIZCameraCapture.OnCameraStartedListener, IFunctorResettable {
    override fun resetFunctor() {
        mOnCameraStartedFunctor?.dispose()
    }

    override fun onCameraStarted() {
        val functor = mOnCameraStartedFunctor ?: return
        functor.invoke()
    }
}
