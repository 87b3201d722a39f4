/*
 * Connects a dialog show event to one native functor. A null functor makes showing a no-op, and
 * resetFunctor disposes the functor when present.
 */
package dalrira.impl.android.content

import android.content.DialogInterface
import androidx.annotation.Keep
import dalrira.IFunctorResettable
import dalrira.NativeFunctor

@Keep
class DialogInterface_OnShowListener @Keep
constructor(onShowFunctor: NativeFunctor?) : DialogInterface.OnShowListener, IFunctorResettable {
    private val mOnShowFunctor: NativeFunctor?

    init {
        mOnShowFunctor = onShowFunctor
    }

    @Keep
    override fun resetFunctor() {
        if (mOnShowFunctor != null) {
            mOnShowFunctor.dispose()
        }
    }

    @Keep
    override fun onShow(dialog: DialogInterface?) {
        if (mOnShowFunctor == null) {
            return
        }
        // invoke() with no argument uses the default parameter, so native code receives null
        // rather than the dialog.
        mOnShowFunctor.invoke()
    }
}
