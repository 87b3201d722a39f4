/*
 * Stores the chosen list entry value as an Int, turning it to and from the string values the list
 * uses.
 */
package jp.co.galmemex.bizsd.devices.sato.smapri.ui

import android.content.Context
import android.util.AttributeSet

import androidx.preference.ListPreference

class SmapriIntListPreference : ListPreference {
  constructor(context: Context) : super(context)
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
    context,
    attrs,
    defStyleAttr
  )

  constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int
  ) : super(context, attrs, defStyleAttr, defStyleRes)

  override fun getPersistedString(defaultReturnValue: String?): String {
    // A null default gives 0. A default that is not an integer string throws.
    val value = getPersistedInt(defaultReturnValue?.toInt() ?: 0)
    return value.toString()
  }

  override fun persistString(value: String?): Boolean {
    // A value such as "1.5" fails toIntOrNull, so nothing is stored and false is returned.
    value?.toIntOrNull()?.let { intValue ->
      return persistInt(intValue)
    }
    return false
  }
}
