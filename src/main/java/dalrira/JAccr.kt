/*
 * Exposes one native prepare call as a static method for Java callers.
 */
package dalrira

import androidx.annotation.Keep
import kotlin.jvm.JvmStatic

@Keep
object JAccr {
    @JvmStatic
    @Keep
    external fun prepare()
}
