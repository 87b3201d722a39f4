/*
 * An AppCompatEditText that reports each action mode it starts, such as the text selection
 * toolbar, to one listener, which resetFunctor clears.
 */
package jp.co.galmemex.bizsd.widget

import android.content.Context
import android.util.AttributeSet
import android.view.ActionMode
import androidx.appcompat.widget.AppCompatEditText
import dalrira.IFunctorResettable
import jp.co.galmemex.bizsd.v1.R

/**
 * The edit field the engine creates; its look comes from the theme's BIZEditTextStyle.
 */
open class BIZEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = R.attr.BIZEditTextStyle) :
    AppCompatEditText(context, attrs, defStyle), IFunctorResettable {

    interface OnStartActionModeListener {
        fun onStartActionMode(mode: ActionMode?)
    }

    private var onStartActionModeListener: OnStartActionModeListener? = null

    fun setOnStartActionModeListener(l: OnStartActionModeListener?) {
        // The outgoing listener is passed to IFunctorResettable.resetFunctor before the new one is
        // stored.
        IFunctorResettable.resetFunctor(onStartActionModeListener)
        onStartActionModeListener = l
    }

    override fun resetFunctor() {
        setOnStartActionModeListener(null)
    }

    // Text selection and the one-argument form both end here.
    override fun startActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? {
        val mode = super.startActionMode(callback, type)
        // Runs after the platform has started the mode, so the listener gets that mode, or null
        // when none was started.
        onStartActionModeListener?.onStartActionMode(mode)
        return mode
    }
}
