/*
 * Implements the camera-started listener by calling the held functor with no arguments from
 * onCameraStarted(). resetFunctor() disposes that functor, and a null functor turns both calls
 * into no-ops.
 */
package dalrira.impl.jp.co.opst.bizsd.codescanner

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

/**
 * 生成された jp.co.galmemex.bizsd.codescanner.OnCameraStartedListener の実装です。
 *
 * @property   mOnCameraStartedFunctor onCameraStarted() の実装
 */
class OnCameraStartedListener(private val mOnCameraStartedFunctor: NativeFunctor?) : jp.co.galmemex.bizsd.codescanner.OnCameraStartedListener, IFunctorResettable
{
    override fun resetFunctor()
    {
        mOnCameraStartedFunctor?.dispose()
    }


    override fun onCameraStarted()
    {
        mOnCameraStartedFunctor?.invoke()
    }

}
