package dalrira.util

import androidx.annotation.Keep

/**
 * A mutable holder that lets a callee hand a value back through an argument (an out parameter).
 */
@Keep
class RRef<T> {
    @Keep
    var value: T? = null
}
