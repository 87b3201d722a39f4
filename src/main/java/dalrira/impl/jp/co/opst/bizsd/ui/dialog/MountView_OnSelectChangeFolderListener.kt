/*
 * Relays MountView's change-folder selection to an optional native functor, invoked with no
 * arguments; with no functor the event is ignored, and resetFunctor disposes the functor.
 */
package dalrira.impl.jp.co.opst.bizsd.ui.dialog

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.ui.dialog.MountView

class MountView_OnSelectChangeFolderListener(
        private val mSelectChangeFolderListenerFunctor: NativeFunctor?
) : MountView.OnSelectChangeFolderListener, IFunctorResettable {
    override fun resetFunctor() {
        mSelectChangeFolderListenerFunctor?.dispose()
    }

    override fun selectChangeFolderListener() {
        val functor = mSelectChangeFolderListenerFunctor ?: return
        functor.invoke()
    }
}
