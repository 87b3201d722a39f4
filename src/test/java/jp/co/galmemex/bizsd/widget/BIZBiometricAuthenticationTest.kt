/*
 * Checks, under Robolectric, that BIZBiometricAuthentication reports the platform check in
 * androidx's result codes, and that it turns each way a biometric prompt can end into its own
 * result code. Each authentication runs on a worker thread. Meanwhile the test thread drives the
 * main looper until the shadow prompt appears, answers the prompt, and drives the looper again
 * until the worker's result is ready.
 */
package jp.co.galmemex.bizsd.widget

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class BIZBiometricAuthenticationTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    // The engine calls authenticate from its own thread and waits; the user answers on the main thread.
    private fun authenticate(answer: () -> Unit): Int {
        // A new single-thread executor is used for each call. get() on this Future at the end
        // rethrows anything that authenticate threw.
        val result = Executors.newSingleThreadExecutor().submit<Int> { BIZBiometricAuthentication.authenticate(activity) }
        // Idling in 10 ms steps lets the engine post its prompt to the main thread. Answering
        // before the prompt exists would leave no session to act on.
        while (ShadowBiometricPrompt.getCurrentPrompt() == null) shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
        answer()
        while (!result.isDone) shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
        // Clearing the current prompt lets the next call's wait loop see null until its own prompt
        // opens. Without this, that loop would answer the previous, finished prompt.
        ShadowBiometricPrompt.reset()
        return result.get()
    }

    @Test
    fun eachOutcomeOfThePromptGivesItsResultCode() {
        // canAuthenticate reads the platform BiometricManager's shadow, and a true setting comes
        // back as androidx's BIOMETRIC_SUCCESS.
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        assertEquals(androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS, BIZBiometricAuthentication.canAuthenticate(activity))

        assertEquals(BIZBiometricAuthentication.AUTHENTICATE_SUCCEEDED,
                authenticate { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() })
        assertEquals(BIZBiometricAuthentication.AUTHENTICATE_TIMEOUT,
                authenticate { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT, "timeout") })
        assertEquals(BIZBiometricAuthentication.AUTHENTICATE_CANCELED_BY_SYSTEM_OR_APP,
                authenticate { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "canceled") })
        // A cancel by the user maps to AUTHENTICATE_FAILED, unlike the system or app cancel
        // checked just above.
        assertEquals(BIZBiometricAuthentication.AUTHENTICATE_FAILED,
                authenticate { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "user") })
    }
}
