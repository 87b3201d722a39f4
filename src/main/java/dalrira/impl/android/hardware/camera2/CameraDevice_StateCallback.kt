/*
 * Bridges the four camera device lifecycle callbacks to separate optional NativeFunctors, passing
 * the CameraDevice and, for errors, the integer error code. Any callback whose functor is null
 * does nothing, and resetFunctor releases every supplied functor in one call.
 */
package dalrira.impl.android.hardware.camera2

import android.hardware.camera2.CameraDevice

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

class CameraDevice_StateCallback(
    private val mOnClosedFunctor: NativeFunctor?,
    private val mOnDisconnectedFunctor: NativeFunctor?,
    private val mOnErrorFunctor: NativeFunctor?,
    private val mOnOpenedFunctor: NativeFunctor?
) : CameraDevice.StateCallback(), IFunctorResettable {
    override fun resetFunctor() {
        mOnClosedFunctor?.dispose()
        mOnDisconnectedFunctor?.dispose()
        mOnErrorFunctor?.dispose()
        mOnOpenedFunctor?.dispose()
    }

    override fun onClosed(camera: CameraDevice) {
        mOnClosedFunctor?.invoke(camera) ?: return
    }

    override fun onDisconnected(camera: CameraDevice) {
        mOnDisconnectedFunctor?.invoke(camera) ?: return
    }

    override fun onError(camera: CameraDevice, error: Int) {
        // The error code is passed unchanged as the second argument, after the camera.
        mOnErrorFunctor?.invoke(camera, error) ?: return
    }

    override fun onOpened(camera: CameraDevice) {
        mOnOpenedFunctor?.invoke(camera) ?: return
    }
}
