/*
 * Implements the side menu's log operations by sending each call to its own optional native
 * functor. start, stop, clear and isLogging pass the logger address as the only argument, while
 * loggerInfos passes none. A missing functor makes the call do nothing, return false or return
 * null, and resetFunctor disposes every functor that is present.
 */
package dalrira.impl.jp.co.opst.bizsd.ui.sidemenu.fragments

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.ui.sidemenu.fragments.LoggerInfo

class LogOperations(
        private val mStartFunctor: NativeFunctor?,
        private val mStopFunctor: NativeFunctor?,
        private val mClearFunctor: NativeFunctor?,
        private val mLoggerInfosFunctor: NativeFunctor?,
        private val mIsLoggingFunctor: NativeFunctor?
) : jp.co.galmemex.bizsd.ui.sidemenu.fragments.LogOperations, IFunctorResettable {
    override fun resetFunctor() {
        mStartFunctor?.dispose()
        mStopFunctor?.dispose()
        mClearFunctor?.dispose()
        mLoggerInfosFunctor?.dispose()
        mIsLoggingFunctor?.dispose()
    }

    override fun start(loggerAddress: Long) {
        val functor = mStartFunctor ?: return
        functor.invoke(arrayOf<Any?>(loggerAddress))
    }

    override fun stop(loggerAddress: Long) {
        val functor = mStopFunctor ?: return
        functor.invoke(arrayOf<Any?>(loggerAddress))
    }

    override fun clear(loggerAddress: Long): Boolean {
        val functor = mClearFunctor ?: return false
        // The functor must return a Boolean; a null or any other type makes this cast throw.
        return functor.invoke(arrayOf<Any?>(loggerAddress)) as Boolean
    }

    override fun loggerInfos(): Array<LoggerInfo>? {
        val functor = mLoggerInfosFunctor ?: return null
        return functor.invoke() as Array<LoggerInfo>?
    }

    override fun isLogging(loggerAddress: Long): Boolean {
        val functor = mIsLoggingFunctor ?: return false
        return functor.invoke(arrayOf<Any?>(loggerAddress)) as Boolean
    }
}
