/*
 * Base side-menu row that uses the side-menu item layout. On each bind it sets a fixed text color
 * on the title when the title view is disabled. Number-input rows extend it.
 */
package jp.co.galmemex.bizsd.ui.sidemenu.preferences

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import jp.co.galmemex.bizsd.v1.R

@SideMenuPreferenceDSL
open class SideMenuPreference(context: Context, attrs: AttributeSet? = null) : Preference(context, attrs) {

    init {
        layoutResource = R.layout.sidemenu_preference_item
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val title = holder.findViewById(android.R.id.title) as? TextView
        // The safe cast and null check skip layouts without a title TextView.
        if (title?.isEnabled == false) {
            title.setTextColor(Color.parseColor("#888888"))
        }
    }
}
