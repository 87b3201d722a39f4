/*
 * Lets callers release the native functors a wrapper holds, without knowing the wrapper's class.
 * The static helper does this for any value and ignores null and values that do not implement the
 * interface.
 */
package dalrira

import androidx.annotation.Keep
import kotlin.jvm.JvmStatic

@Keep
interface IFunctorResettable {
    @Keep
    fun resetFunctor()

    companion object {
        @JvmStatic
        @Keep
        fun resetFunctor(`object`: Any?) {
            if (`object` is IFunctorResettable) {
                (`object` as IFunctorResettable).resetFunctor()
            }
        }
    }
}
