/*
 * Forwards each file selection from FileSelector to an optional native functor, wrapping the file,
 * possibly null, as the only argument; resetFunctor disposes that functor.
 */
package dalrira.impl.jp.co.opst.bizsd.ui.dialog

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import java.io.File

import jp.co.galmemex.bizsd.ui.dialog.FileSelector

class FileSelector_OnFileSelectionListener(
        private val mOnFileSelectionFunctor: NativeFunctor?
) : FileSelector.OnFileSelectionListener, IFunctorResettable {
    override fun resetFunctor() {
        mOnFileSelectionFunctor?.dispose()
    }

    override fun onFileSelection(f: File?) {
        val functor = mOnFileSelectionFunctor ?: return
        functor.invoke(arrayOf<Any?>(f))
    }
}
