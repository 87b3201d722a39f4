/*
 * Single-method interface taking and returning an untyped value, so a lambda can implement it.
 */
package dalrira

import androidx.annotation.Keep

@Keep
fun interface IInvocable {
    @Keep
    fun invoke(paramPackage: Any?): Any?
}
