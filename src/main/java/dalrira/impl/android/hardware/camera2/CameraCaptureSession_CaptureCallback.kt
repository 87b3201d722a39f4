/*
 * Forwards each capture-start event of a camera2 session to one optional NativeFunctor; a null
 * functor makes the callback do nothing, and resetFunctor disposes the functor without clearing
 * the field.
 */
package dalrira.impl.android.hardware.camera2

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

class CameraCaptureSession_CaptureCallback(
    private val mOnCaptureStartedFunctor: NativeFunctor?
) : CameraCaptureSession.CaptureCallback(), IFunctorResettable {
    override fun resetFunctor() {
        mOnCaptureStartedFunctor?.dispose()
    }

    override fun onCaptureStarted(
        session: CameraCaptureSession,
        request: CaptureRequest,
        timestamp: Long,
        frameNumber: Long
    ) {
        // Arguments go in the platform's order: session, request, timestamp, then frame number.
        mOnCaptureStartedFunctor?.invoke(session, request, timestamp, frameNumber) ?: return
    }
}
