/*
 * Declares a no-argument callback, onCameraStarted, that implementers supply to be notified.
 */
package jp.co.galmemex.bizsd.codescanner

interface OnCameraStartedListener {
    fun onCameraStarted()
}
