/*
 * Adapts java.util.TimerTask so that run() forwards to the held functor and resetFunctor()
 * disposes that functor.
 */
package dalrira.impl.java.util

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

/**
 * 生成された java.util.TimerTask の実装です。
 *
 * @property   mRunFunctor java.lang.Runnable#run() の実装
 */
class TimerTask(private val mRunFunctor: NativeFunctor?) : java.util.TimerTask(), IFunctorResettable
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
