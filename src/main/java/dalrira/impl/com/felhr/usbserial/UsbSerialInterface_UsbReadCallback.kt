/*
 * Passes each chunk of bytes from the USB serial read callback to a NativeFunctor as a one-element
 * array holding the possibly null byte array; resetFunctor disposes the functor.
 */
package dalrira.impl.com.felhr.usbserial

import com.felhr.usbserial.UsbSerialInterface

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

class UsbSerialInterface_UsbReadCallback(private val mOnReceivedDataFunctor: NativeFunctor?) :
        UsbSerialInterface.UsbReadCallback, IFunctorResettable {

    override fun resetFunctor() {
        mOnReceivedDataFunctor?.dispose()
    }

    override fun onReceivedData(data: ByteArray?) {
        if (mOnReceivedDataFunctor == null) return

        mOnReceivedDataFunctor.invoke(arrayOf(data))
    }


}
