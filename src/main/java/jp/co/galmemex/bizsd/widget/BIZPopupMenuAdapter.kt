/*
 * Builds one row view of a popup menu for each BIZPopupMenuItem in the list it is given. Each
 * getView call inflates a new PopupMenuRowBinding, sets the item title, and then styles the row by
 * item type: a separator line, a check mark, grey text for items that cannot be chosen, or plain
 * black text. A next mark is shown only when the item has a submenu. Item ids are the list
 * positions.
 */
package jp.co.galmemex.bizsd.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import jp.co.galmemex.bizsd.v1.databinding.PopupMenuRowBinding

/**
 * BIZポップアップメニューアダプタ
 *
 * BIZPopupMenuクラスのメッセージをバインドする
 *
 * @param (context) : コンテキスト
 * @param (list) : メッセージリスト
 */
@SuppressLint("WrongConstant")
internal class BIZPopupMenuAdapter(private val context: Context, val list: List<BIZPopupMenu.BIZPopupMenuItem>) : BaseAdapter() {

    /**
     * アイテム数を返す
     *
     * @return アイテム数
     */
    override fun getCount(): Int = this.list.size

    /**
     * アイテムを返す
     *
     * @param (position) : リストインデックス
     * @return アイテム
     */
    override fun getItem(position: Int): BIZPopupMenu.BIZPopupMenuItem = this.list[position]

    /**
     * アイテムIDを返す
     *
     * @param (position) : リストインデックス
     * @return positionをそのまま返す
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * アイテムのViewを返す
     *
     * @param (position) : リストインデックス
     * @param (convertView) : アイテムのView
     * @param (parent) : 親View
     * @return アイテムのView
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val inflater: LayoutInflater = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // A new binding is inflated on every call, so each row starts from the layout's defaults
        // and none of its styling carries over from an earlier row.
        val binding = PopupMenuRowBinding.inflate(inflater, parent, false)

        val item = list[position]

        binding.titleTextView.text = item.title
        // The separator line is hidden on every row first; only the separator type turns it back
        // on.
        binding.separatorLine.visibility = View.GONE

        when (item.type) {
            BIZPopupMenu.BIZPopupMenuItem.BIZPopupMenuItemTypeNormal -> {
                binding.titleTextView.setCheckMarkDrawable(null)
                binding.titleTextView.setTextColor(Color.BLACK)
            }

            BIZPopupMenu.BIZPopupMenuItem.BIZPopupMenuItemTypeSeparator -> {          // セパレーターラインを表示する
                binding.separatorLine.visibility = View.VISIBLE
                // The title is still set above, but its container is hidden, so a separator row
                // shows only the line.
                binding.contentView.visibility = View.GONE
            }

            BIZPopupMenu.BIZPopupMenuItem.BIZPopupMenuItemTypeCheck -> {        // チェックマーク付きの項目
                // The check mark drawable is read from the current theme's textCheckMark
                // attribute, and the TypedArray is recycled once the drawable has been taken from
                // it.
                val checked = intArrayOf(android.R.attr.textCheckMark)
                val theme = context.theme
                val typedArray = theme.obtainStyledAttributes(checked)
                binding.titleTextView.setCheckMarkDrawable(typedArray.getDrawable(0))
                typedArray.recycle()
                binding.titleTextView.setTextColor(Color.BLACK)
            }

            BIZPopupMenu.BIZPopupMenuItem.BIZPopupMenuItemTypeIgnore -> {        // 選択不可の項目
                binding.titleTextView.setCheckMarkDrawable(null)
                binding.titleTextView.setTextColor(Color.LTGRAY)
            }

            // Radio items are drawn the same way as normal items here: no check mark and black
            // text.
            BIZPopupMenu.BIZPopupMenuItem.BIZPopupMenuItemTypeRadio -> {
                binding.titleTextView.setCheckMarkDrawable(null)
                binding.titleTextView.setTextColor(Color.BLACK)
            }
        }

        if (item.hasSubMenu()) {
            binding.nextMark.visibility = View.VISIBLE
        } else {
            // INVISIBLE alone would still reserve the mark's space, so its width is also set to 0
            // to give that room back to the row.
            binding.nextMark.width = 0
            binding.nextMark.visibility = View.INVISIBLE
        }

        return binding.root
    }
}
