/*
 * Maps device orientation readings to quarter-turn rotations, adds the owner's rotation
 * correction, and sets the result as the capture's target rotation.
 */
package jp.co.galmemex.bizsd.widget

import android.app.Activity
import android.view.OrientationEventListener

class BIZCameraCaptureOrientationListener(private val owner: BIZCameraCapture, activity: Activity):
    OrientationEventListener(activity)
{
    override fun onOrientationChanged(orientation: Int) {
        // Readings of 315–359 and 0–44 give 0, and an unknown reading keeps the previous value.
        // For example, 100 gives 270.
        owner.orientationDegrees = when (orientation) {
            in 45..134 -> 270
            in 135..224 -> 180
            in 225..314 -> 90
            OrientationEventListener.ORIENTATION_UNKNOWN -> owner.orientationDegrees
            else -> 0
        }
        val adjusted = owner._adjustRotation + owner.orientationDegrees

        // Change target rotation angle
        val rotationDegree = owner.convertDegreeToRelativeRotation(adjusted)
        owner.capture?.targetRotation = rotationDegree
    }
}
