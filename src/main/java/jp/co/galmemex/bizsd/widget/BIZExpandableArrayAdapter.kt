/*
 * Keeps group and member items in one flat list in the ArrayAdapter's storage but shows only the
 * visible ones as rows. updateVisibility marks each item. notifyDataSetChanged then rebuilds the
 * visible snapshot read by getCount, getItem and getPosition, so after a group opens or closes
 * both calls are needed, in that order. getView draws a row with an expand or check icon on the
 * chosen side.
 */
package jp.co.galmemex.bizsd.widget

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import jp.co.galmemex.bizsd.v1.databinding.ExpandableListboxRowBinding
import jp.co.galmemex.bizsd.widget.BIZExpandableListView.BIZExpandableListItem

/**
 * すべての項目（非表示を含む）を一次元のリストで保持し、表示中の項目だけを行として見せるアダプタ
 * 行の位置は表示中の項目の並び、index は全項目の並びを指す
 */
class BIZExpandableArrayAdapter(context: Context, resource: Int) :
    ArrayAdapter<BIZExpandableListItem?>(context, resource) {

    // 表示中の項目（notifyDataSetChangedでだけ更新する）
    private var visibleItems: List<BIZExpandableListItem> = emptyList()

    /**
     * Each of these setters calls notifyDataSetChanged, so changing a look setting also refreshes
     * the visible snapshot and redraws the rows.
     */
    var isEnabled = true
        set(value) { field = value; notifyDataSetChanged() }

    var itemHeight = 0
        set(value) { field = value; notifyDataSetChanged() }

    var groupHeight = 0
        set(value) { field = value; notifyDataSetChanged() }

    // アイコン位置（0:左 それ以外:右）
    var iconPos = 0
        set(value) { field = value; notifyDataSetChanged() }

    private val allItems: List<BIZExpandableListItem>
        get() = (0 until super.getCount()).mapNotNull { super.getItem(it) }

    override fun notifyDataSetChanged() {
        visibleItems = allItems.filter { it.isVisible }
        super.notifyDataSetChanged()
    }

    override fun getCount(): Int = visibleItems.size

    override fun getItem(position: Int): BIZExpandableListItem? = visibleItems.getOrNull(position)

    override fun getPosition(item: BIZExpandableListItem?): Int = visibleItems.indexOf(item)

    fun getAllItem(index: Int): BIZExpandableListItem? =
        if (index in 0 until super.getCount()) super.getItem(index) else null

    // 表示中の行の位置を全項目のインデックスに変換する（範囲外は-1）
    fun convertAllIndex(visiblePosition: Int): Int {
        val item = getItem(visiblePosition) ?: return -1
        // indexOf matches by equals and returns the first hit, so of two equal items the earlier
        // index comes back.
        return allItems.indexOf(item)
    }

    // 所属するグループがすべて展開されている項目だけを表示する
    fun updateVisibility() {
        val groups = allItems.filter { it.isGroup }.associateBy { it.key }
        fun visible(item: BIZExpandableListItem, depth: Int): Boolean {
            val group = groups[item.groupKey]
            // Recursion ends when the item has no known group, is its own group, or has climbed
            // more levels than there are groups, which stops a loop of groups nested inside each
            // other.
            if (group == null || group === item || depth > groups.size) return true
            // Example: an item in group B, with B inside group A, is hidden while A is collapsed,
            // even if B is expanded.
            return group.isExpanded && visible(group, depth + 1)
        }
        for (item in allItems) {
            item.isVisible = visible(item, 0)
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val binding = if (convertView == null) {
            ExpandableListboxRowBinding.inflate(LayoutInflater.from(context), parent, false)
        } else {
            ExpandableListboxRowBinding.bind(convertView)
        }
        val item = getItem(position) ?: return binding.root

        binding.txtName.text = item.title
        binding.txtName.setTextColor(if (isEnabled) Color.BLACK else Color.GRAY)
        binding.maskLayout.visibility = if (isEnabled) View.GONE else View.VISIBLE

        // グループは開閉状態、項目はチェック状態をアイコンで示す
        val icon = if (iconPos == 0) binding.iconLeft else binding.iconRight
        val other = if (iconPos == 0) binding.iconRight else binding.iconLeft
        other.visibility = View.GONE
        if (item.isGroup) {
            icon.visibility = View.VISIBLE
            icon.setImageState(if (item.isExpanded) intArrayOf(android.R.attr.state_expanded) else intArrayOf(), false)
        } else {
            // Unchecked items use INVISIBLE, so the icon keeps its space; groups instead show the
            // expanded state or no state.
            icon.visibility = if (item.isChecked) View.VISIBLE else View.INVISIBLE
            icon.setImageState(intArrayOf(android.R.attr.state_checked), false)
        }

        // 高さが未設定(0以下)の場合はレイアウトの高さのまま
        val height = if (item.isGroup) groupHeight else itemHeight
        binding.txtName.minHeight = height.coerceAtLeast(0)
        return binding.root
    }
}
