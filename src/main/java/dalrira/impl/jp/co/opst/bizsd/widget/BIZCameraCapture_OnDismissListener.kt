/*
 * When BIZCameraCapture is dismissed, passes the error info array, which may be null, to an
 * optional native functor as one argument, not spread; resetFunctor disposes that functor.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.widget.BIZCameraCapture

class BIZCameraCapture_OnDismissListener(
        private val mOnDismissFunctor: NativeFunctor?
) : BIZCameraCapture.OnDismissListener, IFunctorResettable {
    override fun resetFunctor() {
        mOnDismissFunctor?.dispose()
    }

    override fun onDismiss(errorInfo: Array<Any?>?) {
        val functor = mOnDismissFunctor ?: return
        functor.invoke(arrayOf<Any?>(errorInfo))
    }
}
