/*
 * Connects a dialog cancel event to one native functor. A null functor makes cancelling a no-op,
 * and resetFunctor disposes the functor when present.
 */
package dalrira.impl.android.content

import android.content.DialogInterface
import androidx.annotation.Keep
import dalrira.IFunctorResettable
import dalrira.NativeFunctor

@Keep
class DialogInterface_OnCancelListener @Keep
constructor(onCancelFunctor: NativeFunctor?) : DialogInterface.OnCancelListener, IFunctorResettable {
    private val mOnCancelFunctor: NativeFunctor?

    init {
        mOnCancelFunctor = onCancelFunctor
    }

    @Keep
    override fun resetFunctor() {
        if (mOnCancelFunctor != null) {
            mOnCancelFunctor.dispose()
        }
    }

    @Keep
    override fun onCancel(dialog: DialogInterface?) {
        if (mOnCancelFunctor == null) {
            return
        }
        // invoke() with no argument uses the default parameter, so native code receives null; the
        // dialog is not forwarded.
        mOnCancelFunctor.invoke()
    }
}
