/*
 * Connects a dialog dismiss event to one native functor. A null functor makes dismissal a no-op,
 * and resetFunctor disposes the functor when present.
 */
package dalrira.impl.android.content

import android.content.DialogInterface
import androidx.annotation.Keep
import dalrira.IFunctorResettable
import dalrira.NativeFunctor

@Keep
class DialogInterface_OnDismissListener @Keep
constructor(onDismissFunctor: NativeFunctor?) : DialogInterface.OnDismissListener, IFunctorResettable {
    private val mOnDismissFunctor: NativeFunctor?

    init {
        mOnDismissFunctor = onDismissFunctor
    }

    @Keep
    override fun resetFunctor() {
        if (mOnDismissFunctor != null) {
            mOnDismissFunctor.dispose()
        }
    }

    @Keep
    override fun onDismiss(dialog: DialogInterface?) {
        if (mOnDismissFunctor == null) {
            return
        }
        // invoke() with no argument uses the default parameter, so native code receives null
        // rather than the dialog.
        mOnDismissFunctor.invoke()
    }
}
