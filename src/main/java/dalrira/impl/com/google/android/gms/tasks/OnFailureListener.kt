/*
 * Reports a failed Task to a NativeFunctor by passing the exception as the only argument-array
 * element; with no functor, failures are dropped.
 */
package dalrira.impl.com.google.android.gms.tasks

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

class OnFailureListener(private val mOnFailureFunctor: NativeFunctor?) :
        com.google.android.gms.tasks.OnFailureListener, IFunctorResettable {

    override fun resetFunctor() {
        mOnFailureFunctor?.dispose()
    }

    override fun onFailure(e: Exception) {
        if (mOnFailureFunctor == null) return

        mOnFailureFunctor.invoke(arrayOf(e))
    }
}
