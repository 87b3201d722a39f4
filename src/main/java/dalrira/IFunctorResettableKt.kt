/*
 * Extension form of the static helper, callable on any value, including null.
 */
@file:JvmName("IFunctorResettableKt")

package dalrira

import androidx.annotation.Keep

@Keep
fun Any?.resetFunctor() = IFunctorResettable.resetFunctor(this)
