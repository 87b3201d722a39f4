/*
 * Preference category that only swaps in the side-menu category layout; grouping and child
 * handling come from PreferenceCategory.
 */
package jp.co.galmemex.bizsd.ui.sidemenu.preferences

import android.content.Context
import android.util.AttributeSet
import androidx.preference.PreferenceCategory
import jp.co.galmemex.bizsd.v1.R

@SideMenuPreferenceDSL
class SideMenuPreferenceCategory(context: Context, attrs: AttributeSet? = null) : PreferenceCategory(context, attrs) {

    init {
        layoutResource = R.layout.sidemenu_category_item
    }
}
