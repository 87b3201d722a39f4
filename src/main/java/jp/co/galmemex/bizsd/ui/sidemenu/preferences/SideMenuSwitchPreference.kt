/*
 * Switch setting that uses the side-menu switch layout and, like SideMenuPreference, sets a fixed
 * title color when the title is disabled on bind. Toggling and storing the state come from
 * SwitchPreference and can be observed through the onChange builder.
 */
package jp.co.galmemex.bizsd.ui.sidemenu.preferences

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreference
import jp.co.galmemex.bizsd.v1.R

@SideMenuPreferenceDSL
class SideMenuSwitchPreference(context: Context, attrs: AttributeSet? = null) : SwitchPreference(context, attrs) {

    init {
        layoutResource = R.layout.sidemenu_switch_item
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val title = holder.findViewById(android.R.id.title) as? TextView
        if (title?.isEnabled == false) {
            title.setTextColor(Color.parseColor("#888888"))
        }
    }
}
