/*
 * Forwards individual BLE scan results to one native functor, packed as a two-element array. Only
 * onScanResult is overridden, so batch results and scan failures fall back to the base class.
 */
package dalrira.impl.android.bluetooth.le

import android.annotation.SuppressLint
import android.bluetooth.le.ScanResult
import androidx.annotation.Keep
import dalrira.IFunctorResettable
import dalrira.NativeFunctor

@Keep
class ScanCallback @Keep
@SuppressLint("NewApi")
constructor(onScanResultFunctor: NativeFunctor?) : android.bluetooth.le.ScanCallback(), IFunctorResettable {
    private val mOnScanResultFunctor: NativeFunctor?

    init {
        mOnScanResultFunctor = onScanResultFunctor
    }

    @Keep
    @SuppressLint("NewApi")
    override fun resetFunctor() {
        if (mOnScanResultFunctor != null) {
            mOnScanResultFunctor.dispose()
        }
    }

    @Keep
    @SuppressLint("NewApi")
    override fun onScanResult(callbackType: Int, result: ScanResult?) {
        if (mOnScanResultFunctor == null) {
            return
        }
        // For example, callbackType 1 with result r reaches native code as [1, r], with the int
        // boxed.
        mOnScanResultFunctor.invoke(arrayOf(callbackType, result))
    }
}
