/*
 * Implements the platform location listener by forwarding location updates, provider enable and
 * disable events and provider status changes to four optional NativeFunctors. Each callback passes
 * its platform arguments through in the same order, and resetFunctor disposes every supplied
 * functor.
 */
package dalrira.impl.android.location

import android.location.Location
import android.os.Bundle

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

class LocationListener(
    private val mOnLocationChangedFunctor: NativeFunctor?,
    private val mOnProviderEnabledFunctor: NativeFunctor?,
    private val mOnProviderDisabledFunctor: NativeFunctor?,
    private val mOnStatusChangedFunctor: NativeFunctor?
) : android.location.LocationListener, IFunctorResettable {
    override fun resetFunctor() {
        mOnLocationChangedFunctor?.dispose()
        mOnProviderEnabledFunctor?.dispose()
        mOnProviderDisabledFunctor?.dispose()
        mOnStatusChangedFunctor?.dispose()
    }

    override fun onLocationChanged(location: Location) {
        mOnLocationChangedFunctor?.invoke(location) ?: return
    }

    override fun onProviderEnabled(provider: String) {
        mOnProviderEnabledFunctor?.invoke(provider) ?: return
    }

    override fun onProviderDisabled(provider: String) {
        mOnProviderDisabledFunctor?.invoke(provider) ?: return
    }

    /**
     * Status changes pass three arguments: the provider name, the integer status and the extras
     * Bundle.
     */
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
        mOnStatusChangedFunctor?.invoke(provider, status, extras) ?: return
    }
}
