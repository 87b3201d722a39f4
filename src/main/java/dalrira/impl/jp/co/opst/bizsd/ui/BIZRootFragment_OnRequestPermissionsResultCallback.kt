/*
 * Implements the permission-result callback by forwarding the grant count to the held functor.
 * resetFunctor() disposes that functor, and a null functor ignores the result.
 */
package dalrira.impl.jp.co.opst.bizsd.ui

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.ui.BIZRootFragment

/**
 * 生成された jp.co.galmemex.bizsd.ui.BIZRootFragment.OnRequestPermissionsResultCallback の実装です。
 *
 * @property   mOnRequestPermissionsResultFunctor onRequestPermissionsResult(grantCount:Int) の実装
 */
class BIZRootFragment_OnRequestPermissionsResultCallback(private val mOnRequestPermissionsResultFunctor: NativeFunctor?) : BIZRootFragment.OnRequestPermissionsResultCallback, IFunctorResettable
{
    override fun resetFunctor()
    {
        mOnRequestPermissionsResultFunctor?.dispose()
    }


    override fun onRequestPermissionsResult(grantCount: Int)
    {
        // grantCount is passed unchanged, including zero, as the functor's only argument.
        mOnRequestPermissionsResultFunctor?.invoke(grantCount)
    }

}
