/*
 * Single-choice setting whose value is an index into candidates and whose summary is the candidate
 * at that index. Clicking opens a BIZPopupMenu anchored on the bound item view. The menu lists the
 * candidates in order and preselects the current index. A non-negative selection is written back
 * through value, which refreshes the summary.
 */
package jp.co.galmemex.bizsd.ui.sidemenu.preferences

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import jp.co.galmemex.bizsd.v1.R
import jp.co.galmemex.bizsd.widget.BIZPopupMenu

@SideMenuPreferenceDSL
class SideMenuRadioPreference(context: Context, attrs: AttributeSet? = null) : Preference(context, attrs) {

    /**
     * Both setters refresh the summary, so value and candidates can be set in either order.
     */
    var value: Int?
        get() = internalValue
        set(v) { internalValue = v; updateSummary() }
    var candidates: List<String>
        get() = internalCandidates
        set(v) { internalCandidates = v; updateSummary() }

    private var viewHolder: PreferenceViewHolder? = null
    private var internalValue: Int? = null
    private var internalCandidates: List<String> = listOf()

    init {
        layoutResource = R.layout.sidemenu_preference_item
        onPreferenceClickListener = OnPreferenceClickListener {
            BIZPopupMenu(context as FragmentActivity, viewHolder?.itemView).apply {
                candidates.forEachIndexed { i, v -> insertItem(v, i) }
                // A null value is passed as -1, so no item is preselected.
                setSelectedIndex(this@SideMenuRadioPreference.value ?: -1)
                setMode(3)
                setOnSelectionChangedListener(BIZPopupMenu.OnSelectionChangedListener { _, i ->
                    if (i >= 0) this@SideMenuRadioPreference.value = i
                })
                show()
            }
            true
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        viewHolder = holder
        // Repeats the disabled-title coloring of SideMenuPreference, since this class extends
        // Preference directly.
        val title = holder.findViewById(android.R.id.title) as? TextView
        if (title?.isEnabled == false) {
            title.setTextColor(Color.parseColor("#888888"))
        }
    }

    private fun updateSummary() {
        // A null or out-of-range index gives a null summary: with candidates ["A", "B"], value 1
        // shows "B" and value 5 shows nothing.
        summary = candidates.getOrNull(value ?: -1)
    }
}
