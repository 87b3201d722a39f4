/*
 * Adapts Android's GATT callback so that each of seven events calls its own native functor. Each
 * overridden event packs its arguments into an Object array and passes that array as the single
 * parameter of its functor's invoke. An event whose functor is null is ignored. The functors are
 * fixed at construction and never reassigned. resetFunctor disposes each functor that is present,
 * and because it comes from IFunctorResettable, callers can release the functors without knowing
 * the concrete class. Events not overridden here keep the framework's default empty behaviour.
 */
package dalrira.impl.android.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import androidx.annotation.Keep
import dalrira.IFunctorResettable
import dalrira.NativeFunctor

@Keep
class BluetoothGattCallback @Keep
@SuppressLint("NewApi")
constructor(onConnectionStateChangeFunctor: NativeFunctor?, onServicesDiscoveredFunctor: NativeFunctor?, onCharacteristicChangedFunctor: NativeFunctor?, onCharacteristicReadFunctor: NativeFunctor?, onCharacteristicWriteFunctor: NativeFunctor?, onDescriptorReadFunctor: NativeFunctor?, onDescriptorWriteFunctor: NativeFunctor?) : android.bluetooth.BluetoothGattCallback(), IFunctorResettable {
    // Each field may be null. A null field turns its callback into a no-op, and resetFunctor skips
    // it.
    private val mOnConnectionStateChangeFunctor: NativeFunctor?
    private val mOnServicesDiscoveredFunctor: NativeFunctor?
    private val mOnCharacteristicChangedFunctor: NativeFunctor?
    private val mOnCharacteristicReadFunctor: NativeFunctor?
    private val mOnCharacteristicWriteFunctor: NativeFunctor?
    private val mOnDescriptorReadFunctor: NativeFunctor?
    private val mOnDescriptorWriteFunctor: NativeFunctor?

    init {
        // All seven parameters share one type, so the compiler cannot catch a caller passing them
        // out of order. A swap would silently route one event to another event's handler.
        mOnConnectionStateChangeFunctor = onConnectionStateChangeFunctor
        mOnServicesDiscoveredFunctor = onServicesDiscoveredFunctor
        mOnCharacteristicChangedFunctor = onCharacteristicChangedFunctor
        mOnCharacteristicReadFunctor = onCharacteristicReadFunctor
        mOnCharacteristicWriteFunctor = onCharacteristicWriteFunctor
        mOnDescriptorReadFunctor = onDescriptorReadFunctor
        mOnDescriptorWriteFunctor = onDescriptorWriteFunctor
    }

    @Keep
    @SuppressLint("NewApi")
    override fun resetFunctor() {
        // Disposes every functor that is present. The fields are val, so they keep their
        // references after this call.
        if (mOnConnectionStateChangeFunctor != null) {
            mOnConnectionStateChangeFunctor.dispose()
        }

        if (mOnServicesDiscoveredFunctor != null) {
            mOnServicesDiscoveredFunctor.dispose()
        }

        if (mOnCharacteristicChangedFunctor != null) {
            mOnCharacteristicChangedFunctor.dispose()
        }

        if (mOnCharacteristicReadFunctor != null) {
            mOnCharacteristicReadFunctor.dispose()
        }

        if (mOnCharacteristicWriteFunctor != null) {
            mOnCharacteristicWriteFunctor.dispose()
        }

        if (mOnDescriptorReadFunctor != null) {
            mOnDescriptorReadFunctor.dispose()
        }

        if (mOnDescriptorWriteFunctor != null) {
            mOnDescriptorWriteFunctor.dispose()
        }
    }

    @Keep
    @SuppressLint("NewApi")
    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        // For example, a change with status 0 and newState 2 reaches native code as the array
        // [gatt, 0, 2], with the ints boxed as Integer inside the Object array.
        if (mOnConnectionStateChangeFunctor == null) {
            return
        }
        mOnConnectionStateChangeFunctor.invoke(arrayOf(gatt, status, newState))
    }

    @Keep
    @SuppressLint("NewApi")
    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        if (mOnServicesDiscoveredFunctor == null) {
            return
        }
        // The array has two elements: [gatt, status].
        mOnServicesDiscoveredFunctor.invoke(arrayOf(gatt, status))
    }

    @Keep
    @SuppressLint("NewApi")
    override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
        if (mOnCharacteristicChangedFunctor == null) {
            return
        }
        // There is no status here; the array holds only [gatt, characteristic], so any changed
        // value is available only through the characteristic object.
        mOnCharacteristicChangedFunctor.invoke(arrayOf(gatt, characteristic))
    }

    @Keep
    @SuppressLint("NewApi")
    override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
        if (mOnCharacteristicReadFunctor == null) {
            return
        }
        // Read and write results have the same shape, [gatt, characteristic, status], so native
        // code can tell them apart only by which functor runs.
        mOnCharacteristicReadFunctor.invoke(arrayOf(gatt, characteristic, status))
    }

    @Keep
    @SuppressLint("NewApi")
    override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
        if (mOnCharacteristicWriteFunctor == null) {
            return
        }
        mOnCharacteristicWriteFunctor.invoke(arrayOf(gatt, characteristic, status))
    }

    @Keep
    @SuppressLint("NewApi")
    override fun onDescriptorRead(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
        if (mOnDescriptorReadFunctor == null) {
            return
        }
        // Descriptor events mirror the characteristic ones, with the descriptor in the middle slot
        // of [gatt, descriptor, status].
        mOnDescriptorReadFunctor.invoke(arrayOf(gatt, descriptor, status))
    }

    @Keep
    @SuppressLint("NewApi")
    override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
        if (mOnDescriptorWriteFunctor == null) {
            return
        }
        mOnDescriptorWriteFunctor.invoke(arrayOf(gatt, descriptor, status))
    }
}
