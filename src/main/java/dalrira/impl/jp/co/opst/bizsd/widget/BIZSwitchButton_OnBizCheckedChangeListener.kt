/*
 * Forwards a switch button's checked-state change to an optional NativeFunctor. A null functor
 * drops the event, and resetFunctor disposes the functor.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import android.widget.CompoundButton

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

public class BIZSwitchButton_OnBizCheckedChangeListener(
	private val mOnCheckedChangedFunctor: NativeFunctor?): jp.co.galmemex.bizsd.widget.BIZSwitchButton.OnBizCheckedChangeListener, IFunctorResettable {
	override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean, isLogical: Boolean): Unit {
		// buttonView is not forwarded, so the functor receives only isChecked followed by
		// isLogical.
		mOnCheckedChangedFunctor?.invoke(
			arrayOf(isChecked, isLogical)
		)
	}

	override fun resetFunctor() {
		mOnCheckedChangedFunctor?.dispose()
	}
}
