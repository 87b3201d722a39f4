/*
 * Implements the code-scanned listener by passing each scan result to the held functor and
 * returning whatever the functor returns as the listener's Action.
 */
package dalrira.impl.jp.co.opst.bizsd.codescanner

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.codescanner.BIZCodeScannerResult

/**
 * 生成された jp.co.galmemex.bizsd.codescanner.OnCodeScannedListener の実装です。
 *
 * @property   mOnCodeScannedFunctor onCodeScanned(result:jp.co.galmemex.bizsd.codescanner.BIZCodeScannerResult) の実装
 */
class OnCodeScannedListener(private val mOnCodeScannedFunctor: NativeFunctor?) : jp.co.galmemex.bizsd.codescanner.OnCodeScannedListener, IFunctorResettable
{
    override fun resetFunctor()
    {
        mOnCodeScannedFunctor?.dispose()
    }


    override fun onCodeScanned(result: BIZCodeScannerResult): jp.co.galmemex.bizsd.codescanner.OnCodeScannedListener.Action?
    {
        // A null functor or a null return value yields a null Action, while a non-null return that
        // is not an Action makes the cast throw ClassCastException.
        return mOnCodeScannedFunctor?.invoke(result) as jp.co.galmemex.bizsd.codescanner.OnCodeScannedListener.Action?
    }

}
