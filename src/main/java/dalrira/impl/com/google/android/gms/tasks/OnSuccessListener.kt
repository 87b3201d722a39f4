/*
 * Reports a successful Task result to a NativeFunctor; arrayOf needs a reified element type, which
 * TResult is not, so the array is built explicitly as Array<Any?>.
 */
package dalrira.impl.com.google.android.gms.tasks

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

class OnSuccessListener<TResult>(private val mOnSuccessFunctor: NativeFunctor?) :
        com.google.android.gms.tasks.OnSuccessListener<TResult>, IFunctorResettable {

    override fun resetFunctor() {
        mOnSuccessFunctor?.dispose()
    }

    override fun onSuccess(result: TResult) {
        if (mOnSuccessFunctor == null) return

        mOnSuccessFunctor.invoke(arrayOf<Any?>(result))
    }

}
