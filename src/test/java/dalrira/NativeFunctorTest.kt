package dalrira

import engine.ShadowNativeFunctor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeFunctorTest {
    @Before
    fun setUp() = ShadowNativeFunctor.reset()

    @Test
    fun severalArgumentsReachTheEngineAsOneArrayAndResetDisposes() {
        val functor = NativeFunctor(42L)
        ShadowNativeFunctor.answers[42L] = true

        assertEquals(true, functor("text", 1, 2))
        functor(7)
        functor.resetFunctor()
        object : IFunctorResettable { override fun resetFunctor() = functor.dispose() }.resetFunctor()

        val params = ShadowNativeFunctor.paramsOf(42L)
        assertArrayEquals(arrayOf<Any?>("text", 1, 2), params[0] as Array<*>)
        assertEquals(7, params[1])
        assertTrue(ShadowNativeFunctor.disposed.contains(42L))
    }

    @Test
    fun aLambdaServesAsInvocable() {
        val invocable: IInvocable = IInvocable { param -> "got $param" }
        assertEquals("got 1", invocable.invoke(1))
    }
}
