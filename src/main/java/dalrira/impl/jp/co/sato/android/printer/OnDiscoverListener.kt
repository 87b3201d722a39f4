/*
 * Routes three discovery events to three optional functors. Cancel and finish carry no arguments,
 * while each discovered device is passed as a one-element array. resetFunctor disposes all three
 * functors.
 */
package dalrira.impl.jp.co.sato.android.printer

import android.bluetooth.BluetoothDevice

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

public class OnDiscoverListener(
	private val mOnCancelFunctor: NativeFunctor?,
	private val mOnDiscoverFunctor: NativeFunctor?,
	private val mOnFinishFunctor: NativeFunctor?): jp.co.telrinia.android.printer.OnDiscoverListener, IFunctorResettable {
	override fun onCancel(): Unit {
		mOnCancelFunctor?.invoke()
	}

	override fun onDiscover(device: BluetoothDevice?): Unit {
		// The device may be null and is forwarded unchecked, so the functor must handle a null
		// element.
		mOnDiscoverFunctor?.invoke(
			arrayOf(device)
		)
	}

	override fun onFinish(): Unit {
		mOnFinishFunctor?.invoke()
	}

	override fun resetFunctor() {
		mOnCancelFunctor?.dispose()
		mOnDiscoverFunctor?.dispose()
		mOnFinishFunctor?.dispose()
	}
}
