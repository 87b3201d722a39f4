/*
 * Implements the dismiss listener by handing the errorInfo array to the held functor unchanged.
 * resetFunctor() disposes that functor.
 */
package dalrira.impl.jp.co.opst.bizsd.codescanner

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

/**
 * 生成された jp.co.galmemex.bizsd.codescanner.OnDismissListener の実装です。
 *
 * @property   mOnDismissFunctor onDismiss(errorInfo:Array<Any?>) の実装
 */
class OnDismissListener(private val mOnDismissFunctor: NativeFunctor?) : jp.co.galmemex.bizsd.codescanner.OnDismissListener, IFunctorResettable
{
    override fun resetFunctor()
    {
        mOnDismissFunctor?.dispose()
    }


    override fun onDismiss(errorInfo: Array<Any?>?)
    {
        // A null errorInfo is passed on as null, and a null functor skips the call.
        mOnDismissFunctor?.invoke(errorInfo)
    }

}
