/*
 * Runs a blocking biometric check with BiometricPrompt and reports the outcome as one of the
 * AUTHENTICATE_ constants. canAuthenticate returns BiometricManager's status for strong
 * biometrics. authenticate shows the prompt on the UI thread, and callbacks arrive on the main
 * executor. The calling thread meanwhile polls a shared AtomicReference until a callback stores a
 * result. The context must be a FragmentActivity, or the cast throws.
 */
package jp.co.galmemex.bizsd.widget

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.atomic.AtomicReference
import jp.co.galmemex.bizsd.v1.R

class BIZBiometricAuthentication
{
    companion object {
        @JvmStatic
        fun canAuthenticate(context: Context): Int {
            val biometricManager = BiometricManager.from(context)
            return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }

        @JvmStatic
        @Throws(java.lang.InterruptedException::class)
        fun authenticate(context: Context): Int
        {
            // Null means no outcome yet. The callbacks write on the main thread and the waiting
            // thread reads, so an AtomicReference carries the value between them.
            val authResult = AtomicReference<Int?>(null)
            val authenticationCallback = object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    when (errorCode) {
                        // A cancellation by the system or the app is reported as
                        // AUTHENTICATE_CANCELED_BY_SYSTEM_OR_APP. Every other error but a timeout,
                        // the user's cancel and the negative button included, becomes AUTHENTICATE_FAILED.
                        BiometricPrompt.ERROR_CANCELED ->
                            authResult.set(AUTHENTICATE_CANCELED_BY_SYSTEM_OR_APP)
                        BiometricPrompt.ERROR_TIMEOUT ->
                            authResult.set(AUTHENTICATE_TIMEOUT)
                        else ->
                            authResult.set(AUTHENTICATE_FAILED)
                    }
                }

                // An unrecognised attempt stores nothing, so the prompt stays open and the wait
                // goes on until success or an error.
                override fun onAuthenticationFailed() {
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    authResult.set(AUTHENTICATE_SUCCEEDED)
                }
            }

            val activity = context as FragmentActivity
            val executor = ContextCompat.getMainExecutor(context)
            val biometricPrompt = BiometricPrompt(
                activity,
                executor,
                authenticationCallback
            )
            // BiometricPrompt.PromptInfo needs a non-empty title, and without device-credential
            // fallback it also needs negative button text, so both are set.
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(" ")
                .setNegativeButtonText(context.getString(R.string.cancel))
                .build()

            activity.runOnUiThread(Runnable {
                biometricPrompt.authenticate(promptInfo)
            })

            // wait until the callback has set a result
            while (true) {
                val result = authResult.get()
                if (result != null) {
                    return result
                }

                Thread.sleep(1)
            }
        }

        /**
         * Results are consecutive: 0 succeeded, 1 failed, 2 canceled by system or app, 3 timeout.
         */
        const val AUTHENTICATE_SUCCEEDED = 0
        const val AUTHENTICATE_FAILED = AUTHENTICATE_SUCCEEDED + 1
        const val AUTHENTICATE_CANCELED_BY_SYSTEM_OR_APP = AUTHENTICATE_FAILED + 1
        const val AUTHENTICATE_TIMEOUT = AUTHENTICATE_CANCELED_BY_SYSTEM_OR_APP + 1
    }
}
