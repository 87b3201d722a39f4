package dalrira

import androidx.annotation.Keep

// Holds a pointer to a native function; the native side is released on dispose or finalization.
@Keep
class NativeFunctor(funcPtr: Long) {
    /**
     * Volatile because finalize reads it on the finalizer thread, not the owner's.
     */
    @Volatile
    private var funcPtr: Long = funcPtr

    @Keep
    protected fun finalize() {
        if (funcPtr != 0L) {
            dispose()
        }
    }

    @Keep
    external fun dispose()

    @Keep
    @JvmOverloads
    external operator fun invoke(param: Any? = null): Any?

    /**
     * Several arguments reach the native side as one array, the shape the bridges pass with arrayOf.
     */
    operator fun invoke(param1: Any?, param2: Any?, vararg params: Any?): Any? = invoke(arrayOf(param1, param2, *params))
}
