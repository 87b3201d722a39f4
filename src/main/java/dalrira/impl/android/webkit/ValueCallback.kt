/*
 * Adapts a WebView value callback to a NativeFunctor: each received value goes on as a one-element
 * Array<Any?>, and resetFunctor disposes the functor.
 */
package dalrira.impl.android.webkit

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

class ValueCallback<T>(private val mOnReceiveValueFunctor: NativeFunctor?) :
    android.webkit.ValueCallback<T>, IFunctorResettable {

    override fun resetFunctor() {
        mOnReceiveValueFunctor?.dispose()
    }

    override fun onReceiveValue(value: T) {
        if (mOnReceiveValueFunctor == null) return

        mOnReceiveValueFunctor.invoke(arrayOf<Any?>(value))
    }
}
