/*
 * Forwards each GPS status change, as its integer event code, to one optional NativeFunctor, which
 * resetFunctor disposes.
 */
package dalrira.impl.android.location

import android.location.GpsStatus

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

class GpsStatus_Listener(
    private val mOnGpsStatusChangedFunctor: NativeFunctor?
) : GpsStatus.Listener, IFunctorResettable {
    override fun resetFunctor() {
        mOnGpsStatusChangedFunctor?.dispose()
    }

    override fun onGpsStatusChanged(event: Int) {
        mOnGpsStatusChangedFunctor?.invoke(event) ?: return
    }
}
