/*
 * Renders rows of BIZListView.BIZListItem entries through the ListboxRowBinding layout, using
 * appearance settings held in adapter fields. Each setter stores its value and calls
 * notifyDataSetChanged, so the visible rows are rebuilt through getView, which reads every field
 * again. setItemHeight, setTextSize and setTypeface ignore non-positive or null input, so the
 * earlier value stays in place.
 */
package jp.co.galmemex.bizsd.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import jp.co.galmemex.bizsd.v1.databinding.ListboxRowBinding

/**
 * @suppress
 */
class BIZArrayAdapter(context: Context, resource: Int) :
    ArrayAdapter<BIZListView.BIZListItem?>(context, resource) {
    private var typeFace: Typeface? = null
    private var fgColor = Color.BLACK
    private var disabledFgColor = Color.GRAY
    private var enabled = true
    /**
     * Zero means no size was set, and getView then leaves the text size the layout gives.
     */
    private var fontSize = 0f
    /**
     * Stays zero until setItemHeight gets a positive value. getView applies it to the text height
     * and the icon's maximum height on every row.
     */
    private var itemHeight: Int = 0

    fun setFgColor(fgColor: Int, disabledFgColor: Int) {
        this.fgColor = fgColor
        this.disabledFgColor = disabledFgColor
        notifyDataSetChanged()
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        notifyDataSetChanged()
    }

    fun setItemHeight(itemHeight: Int) {
        if (itemHeight > 0) {
            this.itemHeight = itemHeight
            notifyDataSetChanged()
        }
    }

    fun setTextSize(size: Float) {
        if (size > 0) {
            fontSize = size
            notifyDataSetChanged()
        }
    }

    fun setTypeface(typeface: Typeface?) {
        if (typeface != null) {
            typeFace = typeface
            notifyDataSetChanged()
        }
    }

    override fun getView(
        position: Int, convertView: View?,
        parent: ViewGroup
    ): View {
        // A recycled row is rebound instead of inflated again, so every setting below must be
        // applied on each call, not only on inflation.
        val binding: ListboxRowBinding = if (convertView == null) {
            val inflater: LayoutInflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            ListboxRowBinding.inflate(inflater)
        } else {
            ListboxRowBinding.bind(convertView)
        }

        val item = getItem(position)
        binding.txtName.setText(item?.title)

        if (enabled) {
            binding.txtName.setTextColor(fgColor)
        } else {
            binding.txtName.setTextColor(disabledFgColor)
        }

        if (fontSize > 0) {
            binding.txtName.setTextSize(fontSize)
        }
        if (typeFace != null) {
            binding.txtName.setTypeface(typeFace as Typeface)
        }
        binding.txtName.setClickable(false)

        // A null item shows no icon. A checked item shows the icon in its checked drawable state,
        // without animation.
        if (item != null && item.isChecked) {
            binding.icon.visibility = View.VISIBLE
            binding.icon.setImageState(intArrayOf(android.R.attr.state_checked), false /*animate*/)
        } else {
            binding.icon.visibility = View.GONE
        }

        binding.txtName.setHeight(itemHeight)
        binding.txtName.setMinimumHeight(itemHeight)
        binding.icon.setMaxHeight(itemHeight)

        return binding.root
    }
}
