/*
 * Keeps the check box widget matched to this preference's checked state, and saves that state
 * under the key plus ".save" so it can be restored later. saveAndChange stores the old state, then
 * sets the new one. restore reads that back and keeps the current state if nothing was saved.
 */
package jp.co.galmemex.bizsd.devices.sato.smapri.ui

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceViewHolder

class SmapriCheckBoxPreference: CheckBoxPreference {

  constructor(context: Context): super(context)

  constructor(
      context: Context,
      attrs: AttributeSet?
  ): super(context, attrs)

  constructor(
      context: Context,
      attrs: AttributeSet?,
      defStyleAttr: Int
  ): super(context, attrs, defStyleAttr)

  constructor(
      context: Context,
      attrs: AttributeSet?,
      defStyleAttr: Int,
      defStyleRes: Int
  ): super(context, attrs, defStyleAttr, defStyleRes)

  var checkBox: CheckBox? = null

  override fun onBindViewHolder(holder: PreferenceViewHolder) {
    super.onBindViewHolder(holder)
    // Scans the widget frame for CheckBox children and syncs each one found. The last one found
    // stays in checkBox for later update calls.
    val widgetFrame = holder.findViewById(android.R.id.widget_frame) as ViewGroup
    val childCount = widgetFrame.childCount
    for (i in 0 until childCount) {
      widgetFrame.getChildAt(i)?.let{ v ->
        if (v is CheckBox) {
          this.checkBox = v
          update()
        }
      }
    }
  }

  fun update() {
    checkBox?.isChecked = isChecked
  }

  fun restore() {
    // The preference must already be attached to a manager with non-null shared preferences, or
    // this throws.
    val sp = preferenceManager.sharedPreferences!!
    isChecked = sp.getBoolean("${key}.save", isChecked)
  }

  fun saveAndChange(check: Boolean) {
    val sp = preferenceManager.sharedPreferences!!
    sp.edit()
        .putBoolean("${key}.save", isChecked)
        .commit()
    isChecked = check
  }
}
