/*
 * Lets a text-edit preference keep its value as an Int while the editor still works with strings.
 * Reads turn the stored Int into text, and writes parse the text back.
 */
package jp.co.galmemex.bizsd.devices.sato.smapri.ui

import android.content.Context
import android.util.AttributeSet

import androidx.preference.EditTextPreference

/**
 * Edit preference whose value is stored as Int.
 */
class SmapriIntEditPreference : EditTextPreference {
  constructor(
      context: Context,
      attrs: AttributeSet?,
      defStyleAttr: Int,
      defStyleRes: Int
  ) : super(context, attrs, defStyleAttr, defStyleRes)

  constructor(
      context: Context,
      attrs: AttributeSet?,
      defStyleAttr: Int
  ) : super(context, attrs, defStyleAttr)

  constructor(
      context: Context,
      attrs: AttributeSet?
  ) : super(context, attrs)

  constructor(
      context: Context
  ) : super(context)

  override fun getPersistedString(defaultReturnValue: String?): String =
      getPersistedInt(defaultReturnValue?.toInt() ?: 0).toString()

  override fun persistString(value: String?): Boolean =
      value?.toIntOrNull()?.let{
        persistInt(it)
      } ?: false
}
