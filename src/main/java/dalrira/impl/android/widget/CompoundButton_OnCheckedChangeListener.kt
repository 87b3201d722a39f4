/*
 * Forwards CompoundButton check changes to a NativeFunctor as a two-element array of the button
 * and its new checked state; without a functor, changes are ignored.
 */
package dalrira.impl.android.widget

import android.widget.CompoundButton

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

class CompoundButton_OnCheckedChangeListener(private val mOnCheckedChangedFunctor: NativeFunctor?) :
        CompoundButton.OnCheckedChangeListener, IFunctorResettable {

    override fun resetFunctor() {
        mOnCheckedChangedFunctor?.dispose()
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (mOnCheckedChangedFunctor == null) return

        mOnCheckedChangedFunctor.invoke(arrayOf(buttonView, isChecked))
    }

}
