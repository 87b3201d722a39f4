/*
 * Wraps a broadcast receiver around one native functor. Each received broadcast is passed on as a
 * two-element array, and a null functor makes the receiver ignore broadcasts.
 */
package dalrira.impl.android.content

import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import dalrira.IFunctorResettable
import dalrira.NativeFunctor

@Keep
class BroadcastReceiver @Keep
constructor(onReceiveFunctor: NativeFunctor?) : android.content.BroadcastReceiver(), IFunctorResettable {
    private val mOnReceiveFunctor: NativeFunctor?

    init {
        mOnReceiveFunctor = onReceiveFunctor
    }

    // Disposes the functor if one was given. The field itself stays set, since it is a val.
    @Keep
    override fun resetFunctor() {
        if (mOnReceiveFunctor != null) {
            mOnReceiveFunctor.dispose()
        }
    }

    @Keep
    override fun onReceive(context: Context?, intent: Intent?) {
        if (mOnReceiveFunctor == null) {
            return
        }

        // The context and intent are handed to native code.
        mOnReceiveFunctor.invoke(arrayOf(context, intent))
    }
}
