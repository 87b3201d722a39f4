/*
 * Subclasses BIZEditText without adding behaviour, with R.attr.BIZEditTextStyle as the default
 * style attribute.
 */
package jp.co.galmemex.bizsd.widget

import android.content.Context
import android.util.AttributeSet

import jp.co.galmemex.bizsd.v1.R

class BIZDateEdit @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = R.attr.BIZEditTextStyle) : BIZEditText(context, attrs, defStyle)
