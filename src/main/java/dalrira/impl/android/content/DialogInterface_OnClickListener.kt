/*
 * Connects dialog button clicks to one native functor. A null functor makes clicks a no-op, and
 * resetFunctor disposes the functor when present.
 */
package dalrira.impl.android.content

import android.content.DialogInterface
import androidx.annotation.Keep
import dalrira.IFunctorResettable
import dalrira.NativeFunctor

@Keep
class DialogInterface_OnClickListener @Keep
constructor(onClickFunctor: NativeFunctor?) : DialogInterface.OnClickListener, IFunctorResettable {
    private val mOnClickFunctor: NativeFunctor?

    init {
        mOnClickFunctor = onClickFunctor
    }

    @Keep
    override fun resetFunctor() {
        if (mOnClickFunctor != null) {
            mOnClickFunctor.dispose()
        }
    }

    @Keep
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (mOnClickFunctor == null) {
            return
        }
        // Native code receives null; neither the dialog nor the which index is passed, so it
        // cannot tell which button was clicked.
        mOnClickFunctor.invoke()
    }
}
