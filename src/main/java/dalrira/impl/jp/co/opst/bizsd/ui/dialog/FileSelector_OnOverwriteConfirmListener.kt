package dalrira.impl.jp.co.opst.bizsd.ui.dialog

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import java.io.File

import jp.co.galmemex.bizsd.ui.dialog.FileSelector

/**
 * Hands the file to overwrite to the native functor as its only argument. Without a functor this
 * does nothing.
 */
class FileSelector_OnOverwriteConfirmListener(
        private val mOnOverwriteConfirmFunctor: NativeFunctor?
) : FileSelector.OnOverwriteConfirmListener, IFunctorResettable {
    override fun resetFunctor() {
        mOnOverwriteConfirmFunctor?.dispose()
    }

    override fun onOverwriteConfirm(f: File) {
        val functor = mOnOverwriteConfirmFunctor ?: return
        functor.invoke(arrayOf<Any?>(f))
    }
}
