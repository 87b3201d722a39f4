/*
 * Routes the virtual display's pause, resume and stop notifications to three optional
 * NativeFunctors, each invoked with no arguments because these platform callbacks carry none;
 * resetFunctor disposes all supplied functors.
 */
package dalrira.impl.android.hardware.display

import android.hardware.display.VirtualDisplay

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

class VirtualDisplay_Callback(
    private val mOnPausedFunctor: NativeFunctor?,
    private val mOnResumedFunctor: NativeFunctor?,
    private val mOnStoppedFunctor: NativeFunctor?
) : VirtualDisplay.Callback(), IFunctorResettable {
    override fun resetFunctor() {
        mOnPausedFunctor?.dispose()
        mOnResumedFunctor?.dispose()
        mOnStoppedFunctor?.dispose()
    }

    override fun onPaused() {
        mOnPausedFunctor?.invoke() ?: return
    }

    override fun onResumed() {
        mOnResumedFunctor?.invoke() ?: return
    }

    override fun onStopped() {
        // A missing functor simply skips the notification.
        mOnStoppedFunctor?.invoke() ?: return
    }
}
