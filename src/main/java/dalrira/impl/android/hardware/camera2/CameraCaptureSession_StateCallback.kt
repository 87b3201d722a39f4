/*
 * Relays camera2 session configuration outcomes, success or failure, to two separate optional
 * NativeFunctors, each given only the session; resetFunctor disposes whichever of them is
 * non-null.
 */
package dalrira.impl.android.hardware.camera2

import android.hardware.camera2.CameraCaptureSession

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

class CameraCaptureSession_StateCallback(
    private val mOnConfigureFailedFunctor: NativeFunctor?,
    private val mOnConfiguredFunctor: NativeFunctor?
) : CameraCaptureSession.StateCallback(), IFunctorResettable {
    /**
     * Both are disposed because either may be the only one supplied; the fields still hold the
     * same objects afterwards.
     */
    override fun resetFunctor() {
        mOnConfigureFailedFunctor?.dispose()
        mOnConfiguredFunctor?.dispose()
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {
        mOnConfigureFailedFunctor?.invoke(session) ?: return
    }

    override fun onConfigured(session: CameraCaptureSession) {
        mOnConfiguredFunctor?.invoke(session) ?: return
    }
}
