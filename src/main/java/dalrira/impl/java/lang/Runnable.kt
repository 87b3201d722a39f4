/*
 * Adapts java.lang.Runnable so that run() forwards to the held functor and resetFunctor() disposes
 * that functor.
 */
package dalrira.impl.java.lang

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

/**
 * 生成された java.lang.Runnable の実装です。
 *
 * @property   mRunFunctor java.lang.Runnable#run() の実装
 */
class Runnable(private val mRunFunctor: NativeFunctor?) : java.lang.Runnable, IFunctorResettable
{
    override fun resetFunctor()
    {
        mRunFunctor?.dispose()
    }

    override fun run()
    {
        // With a null functor, run() does nothing.
        mRunFunctor?.invoke()
    }
}
