/*
 * Builds and shows a popup menu, either dropped below an anchor view or centred over the window,
 * from a tree of items whose top level lives in menuItems. Callers add or insert items and set
 * options, then call show(), which inflates a fresh layout into the full-window dimmerView, binds
 * an adapter and sizes the window. Tapping an item with children swaps in an adapter for that
 * level, and the back button climbs one level through parent links. A leaf tap reports to the
 * selection listener, updates check state and dismisses, which detaches the layout again.
 */
package jp.co.galmemex.bizsd.widget

import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.window.layout.WindowMetricsCalculator
import dalrira.IFunctorResettable
import dalrira.resetFunctor
import jp.co.galmemex.bizsd.v1.R

/**
 * The anchor must be non-null when show() is called, since show() dereferences it for sizing and
 * positioning.
 */
class BIZPopupMenu(private val context: FragmentActivity,private val anchorView: View?) :
    IFunctorResettable {

    /// BIZPopupMenuItem
    class BIZPopupMenuItem() {
        /**
         * Top-level items added through addItem point at the menu's rootItem; child items point at
         * the item passed as parent.
         */
        var parent: BIZPopupMenuItem? = null
        var children: MutableList<BIZPopupMenuItem> = mutableListOf()
        var index: Int
        var title: String
        /**
         * Overwritten by reloadData from isChecked, enabled and isSeparator, so a value set here
         * by hand lasts only until the next reload.
         */
        var type: Int
        var enabled: Boolean = true
        var isChecked = false
        var isSeparator = false
        var isCheckable:Boolean = false

        fun setParentItem(item: BIZPopupMenuItem?) {
            parent = item
        }

        fun setChildrenItems(items: MutableList<BIZPopupMenuItem>) {
            children = items
        }

        fun hasSubMenu(): Boolean {
            return this.children.size > 0
        }

        override fun toString(): String {
            return title
        }

        init {
            index = -1
            type = -1
            title = ""
        }

        companion object {

            const val BIZPopupMenuItemTypeNormal: Int = 0
            const val BIZPopupMenuItemTypeSeparator: Int = 1
            const val BIZPopupMenuItemTypeCheck: Int = 2
            const val BIZPopupMenuItemTypeIgnore: Int = 3
            const val BIZPopupMenuItemTypeRadio:Int = 4
            const val BIZPopupMenuItemTypeRoot:Int = -1
        }

        constructor(index: Int, type: Int, title: String) : this() {
            this.index = index
            this.type = type
            this.title = title
        }
    }

    /// BIZPopupMenu
    private val dimmerView: RelativeLayout
    /**
     * Created at full window size; non-floating show() shrinks it to the computed size, while
     * floating show() keeps it full size and sizes rootLayout instead.
     */
    private val popupWindow: PopupWindow

    /**
     * Width in dp; values of zero or less fall back to the anchor width in pull-down sizing.
     */
    private var dropDownWidth = -1
    private var floatingWidth = 0
    private var floatingHeight = 0
    private var title: String = ""
    private var showTitle: Boolean = false
    private var showBackButton: Boolean = false
    private var isCheckable: Boolean = false
    private var isExclusive: Boolean = true
    private var menuListView: ListView? = null
    private var menuAdapter: BIZPopupMenuAdapter? = null

    var rootLayout: LinearLayout? = null

    /**
     * Parentless sentinel whose children list is menuItems itself (set in init), so the back
     * button can return to the top level.
     */
    private val rootItem: BIZPopupMenuItem = BIZPopupMenuItem()
    private val menuItems: MutableList<BIZPopupMenuItem> = mutableListOf()

    private var isFloatingMode: Boolean = false
    /**
     * Only POPUPMODE_PULLDOWN changes behaviour here: it picks the pull-down width rules and makes
     * the listener receive row positions.
     */
    private var popupMode:Int = POPUPMODE_INITIALSTATE
    private var onSelectionChangedListener: OnSelectionChangedListener? = null
    private var onDismissListener:PopupWindow.OnDismissListener? = null

    fun getPopupWindow():PopupWindow {
        return popupWindow
    }

    fun setMode(popupMode: Int) {
        this.popupMode = popupMode
    }

    override fun resetFunctor() {
        setOnSelectionChangedListener(null)
        setOnDismissPopupListener(null)
    }

    fun setOnSelectionChangedListener(l: OnSelectionChangedListener?) {
        IFunctorResettable.resetFunctor(onSelectionChangedListener)
        onSelectionChangedListener = l
    }

    fun setOnDismissPopupListener(l:PopupWindow.OnDismissListener?) {
        IFunctorResettable.resetFunctor(onDismissListener)
        onDismissListener = l
    }

    /**
     * Counts only top-level items, unlike listSize, which counts the level currently shown.
     */
    val size: Int
        get() {
            return menuItems.size
        }

    /**
     * Valid only after show() has created menuListView.
     */
    val listSize: Int
        get() {
            val adapter = menuListView!!.adapter as BIZPopupMenuAdapter
            val items = adapter.list
            return items.size
        }

    /**
     * Items, mode and options should be set before this call; each call inflates a new rootLayout,
     * which dismiss() later removes from dimmerView.
     */
    fun show() {

        rootLayout = context.layoutInflater.inflate(R.layout.popup_menu_layout, null) as LinearLayout
        menuAdapter = BIZPopupMenuAdapter(context, menuItems)
        menuListView = rootLayout!!.findViewById(R.id.list)
        menuListView!!.adapter = menuAdapter
        menuListView!!.setDivider(null)
        dimmerView.addView(rootLayout)

        // Floating mode tints the full-window dimmer behind the centred menu; drop-down mode
        // leaves it fully transparent.
        if (isFloatingMode) {
            dimmerView.setBackgroundColor(0x4B000000)
        } else {
            dimmerView.setBackgroundColor(0x00000000)
        }

        val shadow = ColorDrawable(Color.TRANSPARENT)
        popupWindow.setBackgroundDrawable(shadow)
        // Captured so the dismiss handler and the back button can restore the top-level title and
        // button after submenu navigation has overwritten them.
        val topTitle = title
        val topShowTitle = showTitle
        val topShowBackButton = showBackButton
        // Dismissal restores the captured state before the caller's listener runs, then dismiss()
        // detaches rootLayout so the next show() starts clean.
        popupWindow.setOnDismissListener {
            setTitle(topShowTitle, topTitle)
            setBackButton(topShowBackButton)
            this.onDismissListener?.onDismiss()
            dismiss()
        }

        // relayout and reloadData need menuListView and its adapter, so they must follow the
        // binding above.
        this.relayout()
        this.reloadData()

        menuListView!!.setOnItemClickListener { _, _, i, _ ->
            val adapt = (menuListView!!.adapter as BIZPopupMenuAdapter)
            val items = adapt.list
            val item = items[i]
            // Drilling in only swaps the adapter; the window keeps the size computed for the top
            // level.
            if (item.hasSubMenu()) {
                val subItems = item.children
                val subAdapter = BIZPopupMenuAdapter(context, subItems)
                menuListView!!.adapter = subAdapter
                setTitle(true, item.title)
                setBackButton(true)
                relayout()
                reloadData()
            } else {
                if (item.enabled && !item.isSeparator) {
                    // The listener receives the item's stored index field, which is 0 unless the
                    // caller passed one; a pull-down, whose rows are its items, gets the row
                    // position, which stays right after items are inserted or deleted. It runs
                    // before isChecked is toggled, so it still sees the old check state.
                    onSelectionChangedListener?.onSelectionChanged(items[i], if (popupMode == POPUPMODE_PULLDOWN) i else items[i].index)
                    // With exclusive on, clearing runs first and then the toggle, so tapping an
                    // already checked item leaves it checked; without exclusive the same tap
                    // unchecks it. Clearing touches top-level items only.
                    if (isCheckable || item.isCheckable) {
                        if (isExclusive) {
                            clearSelectedIndex()
                        }
                        items[i].isChecked = !items[i].isChecked
                    }
                    dismiss()
                }
            }
        }

        // Assumes the shown list is non-empty, because the parent link of its first item decides
        // where to go back to.
        val btnBack = rootLayout!!.findViewById<Button>(R.id.btnBack)
        btnBack.setOnClickListener { v: View? ->
            val adapt = (menuListView!!.adapter as BIZPopupMenuAdapter)
            val items = adapt.list
            // The shown list is this item's children, so the level to return to is its parent's
            // children.
            val parent = items[0].parent!!
            val upLevel = if (parent.parent == null) {
                rootItem
            } else {
                parent.parent
            }
            val upAdapter = BIZPopupMenuAdapter(context, upLevel!!.children)
            menuListView!!.adapter = upAdapter
            if (upLevel === rootItem) {
                setTitle(topShowTitle, topTitle)
            } else {
                setTitle(true, upLevel.title)
            }
            // Reaching rootItem, whose parent is null, hides the button; any deeper level keeps
            // it.
            if (upLevel.parent != null) {
                setBackButton(true)
            } else {
                setBackButton(false)
            }
            relayout()
            reloadData()
        }


        // Size is computed from the top-level items, after reloadData has refreshed their type
        // fields.
        val size = this.getPopupSize(anchorView!!.width, anchorView.height,isFloatingMode)
        Log.v("BBAI", "PopupSize : " + size.x)

        if (!isFloatingMode) {
            popupWindow.width = size.x
            popupWindow.height = size.y
        } else {
            val layout = RelativeLayout.LayoutParams(size.x, size.y)
            layout.addRule(RelativeLayout.CENTER_HORIZONTAL)
            layout.addRule(RelativeLayout.CENTER_VERTICAL)
            rootLayout!!.layoutParams = layout

        }
        popupWindow.isClippingEnabled = false

        // Drop-down mode positions at the anchor's lower-left corner with no offset; floating mode
        // centres in the window.
        if (!isFloatingMode) {
            popupWindow.showAsDropDown(anchorView, 0, 0)
        } else {
            popupWindow.showAtLocation(anchorView, Gravity.CENTER,0,0)
        }
    }

    /**
     * Can run twice per close, once directly and once from the dismiss handler; the null check
     * makes the second removal a no-op.
     */
    fun dismiss() {
        this.popupWindow.dismiss()

        if (rootLayout != null) {
            dimmerView.removeView(rootLayout)
            rootLayout = null
        }
    }

    /**
     * Applies the showTitle and showBackButton flags to the current rootLayout, so it is needed
     * after setTitle or setBackButton for the change to appear.
     */
    fun relayout() {
        val layoutTitle = rootLayout!!.findViewById<LinearLayout>(R.id.layoutTitle)
        if (showTitle) {
            rootLayout!!.findViewById<TextView>(R.id.txtTitle).text = title
            layoutTitle.visibility = View.VISIBLE
        } else {
            layoutTitle.visibility = View.GONE

        }
        val backBtn = rootLayout!!.findViewById<Button>(R.id.btnBack)
        if (showBackButton) {
            backBtn.visibility = View.VISIBLE
        } else {
            backBtn.visibility = View.GONE
        }

    }

    /**
     * Later checks win, so type precedence is separator over disabled over checked over normal; a
     * checked, disabled separator becomes a separator.
     */
    fun reloadData() {
        val adapt = (menuListView!!.adapter as BIZPopupMenuAdapter)
        val items = adapt.list
        var index = -1
        // Walks the level currently shown, not necessarily the top-level list.
        for (i in 0 until this.listSize) {
            if (items[i].isChecked) {
                items[i].type = BIZPopupMenuItem.BIZPopupMenuItemTypeCheck
            } else {
                items[i].type = BIZPopupMenuItem.BIZPopupMenuItemTypeNormal
            }

            if (!items[i].enabled) {
                items[i].type = BIZPopupMenuItem.BIZPopupMenuItemTypeIgnore
            }

            // The first checked row is recorded so the list can open scrolled to it.
            if (items[i].isSeparator) {
                items[i].type = BIZPopupMenuItem.BIZPopupMenuItemTypeSeparator
            }
            if (items[i].isChecked) {
                if (index < 0) {
                    index = i
                }
            }
        }

        // With no checked row index stays -1 and the list scrolls to the top; with rows 2 and 5
        // checked it scrolls to row 2.
        menuListView!!.setSelectionFromTop(0.coerceAtLeast(index), 0)
    }

    fun setDropDownWidth(width: Int) {
        dropDownWidth = width
    }

    fun setFloatingWidth(width: Int) {
        floatingWidth = width
    }

    fun setFloatingHeight(height: Int) {
        floatingHeight = height
    }

    /**
     * A null title changes only visibility and keeps the previous text.
     */
    fun setTitle(show: Boolean, title: String?) {
        showTitle = show
        if (title != null) {
            this.title = title
        }
    }

    fun setBackButton(show: Boolean) {
        showBackButton = show
    }

    fun setCheckable(checkable: Boolean, exclusive: Boolean) {
        isCheckable = checkable
        isExclusive = exclusive
    }

    fun setFloatingMode(isFloatingMode: Boolean) {
        this.isFloatingMode = isFloatingMode
    }

    fun getItemTitle(index: Int): String {
        return if (index < 0 || index >= size) {
            ""
        } else menuItems[index].title
    }

    fun getIndexOfTitle(title: String): Int {
        for (i in 0 until size) {
            val item = menuItems[i]
            if (title == item.title) {
                return i
            }
        }
        return -1
    }

    /**
     * Unlike addItem, this sets no parent link on the new item, and a shown adapter is not
     * notified.
     */
    fun insertItem(title: String, index: Int) : BIZPopupMenuItem {

        val item = BIZPopupMenuItem(index, BIZPopupMenuItem.BIZPopupMenuItemTypeCheck, title)
        menuItems.add(index, item)
        return item
    }

    fun deleteItemAtIndex(index: Int) {
        menuItems.removeAt(index)
    }

    /**
     * Notifies the adapter from the most recent show(); if a submenu is on screen, that top-level
     * adapter is not the one displayed.
     */
    fun replaceItem(title: String, index: Int) {
        menuItems[index].title = title
        menuAdapter?.notifyDataSetChanged()
    }

    fun clearItems() {
        menuItems.clear()
    }

    /**
     * A null parent appends to the top level; otherwise the item is appended to the parent's
     * children, replacing an empty list with a new one first.
     */
    @JvmOverloads
    fun addItem(title: String, index: Int = 0, parent: BIZPopupMenuItem? = null): BIZPopupMenuItem {
        val item = BIZPopupMenuItem(index, BIZPopupMenuItem.BIZPopupMenuItemTypeCheck, title)
        item.parent = parent


        if (parent != null) {
            if (!parent.hasSubMenu()) {
                parent.setChildrenItems(mutableListOf())
            }
            parent.children.add(item)
        } else {
            menuItems.add(item)
            item.setParentItem(rootItem)
        }
        return item
    }

    /**
     * Out-of-range indexes are ignored; only top-level items can be selected this way.
     */
    fun setSelectedIndex(index: Int) {
        if (index < 0 || index >= size) {
            return
        }
        if (isExclusive) {
            clearSelectedIndex()
        }
        menuItems[index].isChecked = true
    }

    fun clearSelectedIndex() {
        for (i in 0 until size) {
            menuItems[i].isChecked = false
        }
    }

    fun interface OnSelectionChangedListener {
        fun onSelectionChanged(item: BIZPopupMenuItem, position: Int)
    }

    /**
     * Runs after the property initialisers, so menuItems exists when rootItem is wired to it.
     */
    init {
        rootItem.setParentItem(null)
        rootItem.setChildrenItems(menuItems)
        dimmerView = RelativeLayout(context)
        // Focusable and outside-touchable let taps outside the content close the window.
        popupWindow = PopupWindow(dimmerView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.isClippingEnabled = false

        // Touches that reach the dimmer itself, rather than the menu content, dismiss the menu and
        // are consumed.
        dimmerView.setOnTouchListener{ v, event ->
            dismiss()
            true
        }
    }

    /**
     * Returns pixels. Example at density 2 in pull-down, non-floating mode with no drop-down width
     * and a 200 px anchor: 200 is below 360, so width becomes 360, within the 80 minimum and 864
     * maximum of a 1080 px display.
     */
    private fun getPopupSize(inWidth: Int, inHeight: Int,isFloatingMode : Boolean = false) : Point {

        if ( anchorView == null ) {
            return Point()
        }

        var width = 0f
        var height = 0f

        val windowManager = context.windowManager

        // Compute the window size
        val windowMetricsCalculator = WindowMetricsCalculator.getOrCreate()
        val currentWindowMetrics = windowMetricsCalculator.computeMaximumWindowMetrics(context)
        val bounds = currentWindowMetrics.bounds
        val displaySize = Point(bounds.width(),bounds.height())
        val metrics = context.resources.displayMetrics
        // Width

        if (popupMode == POPUPMODE_PULLDOWN) {
                // Fixed dp widths are converted to pixels by density; floating without a width
                // takes 80% of the window width.
                if ( !isFloatingMode && dropDownWidth > 0 ) {
                    width = (dropDownWidth * metrics.density)
                } else if ( isFloatingMode && floatingWidth > 0 ) {
                    width = (floatingWidth * metrics.density)
                } else if ( isFloatingMode && floatingWidth <= 0 ) {
                    width = (displaySize.x * 0.8f)
                } else {
                    width = inWidth.toFloat()
                    if (width < (BIZ_POPUPMENU_DEFAULT_PULLDOWN_WIDTH * metrics.density)) {
                        width = (BIZ_POPUPMENU_DEFAULT_PULLDOWN_WIDTH * metrics.density)
                    }
                }

        } else {
            width = (BIZ_POPUPMENU_DEFAULT_NORMAL_WIDTH * metrics.density)
        }

        // The minimum is applied before the 80% cap, so on a very narrow window the cap wins.
        if (width < (BIZ_POPUPMENU_MIN_WIDTH * metrics.density)) {
            width = (BIZ_POPUPMENU_MIN_WIDTH * metrics.density)
        }

        // Window size comes from the maximum window metrics, so the cap follows the full window
        // bounds rather than the anchor.
        val maxWidth = (displaySize.x * 0.8f).toInt()
        if (width > maxWidth) {
            width = maxWidth.toFloat()
        }

        // Height
        height = 0f;
        // Example at density 2: five normal rows give 440 px, a title adds 68 to reach 508, under
        // the 800 px cap of a 2400 px window, and the final padding makes 524.
        val count = size
        for (i in 0 until count) {
            val item = menuItems[i]
            if (item.type == BIZPopupMenuItem.BIZPopupMenuItemTypeSeparator) {
                height += (BIZ_POPUP_MENU_TABLE_VIEW_CONTROLLER_SEPARATOR_ROW_DEFAULT_HEIGHT * metrics.density)
            } else {
                height += (BIZ_POPUP_MENU_TABLE_VIEW_CONTROLLER_NOMAL_ROW_DEFAULT_HEIGHT * metrics.density)
            }
        }

        // Keeps an empty menu from collapsing to zero height.
        if (height < (22 * metrics.density)) {
            height = (22 * metrics.density)
        }

        // Title
        if (showTitle) {
            height += (34 * metrics.density)
        }

        // Floating height is the smaller of 80% of the window and floatingHeight in pixels when
        // set; drop-down height is capped at a third of the window.
        val maxHeight = if (isFloatingMode) {
            val baseHeight = (displaySize.y * 0.8f).toInt()
            if (floatingHeight > 0 && baseHeight > floatingHeight * metrics.density) {
                (floatingHeight * metrics.density).toInt()
            } else {
                baseHeight
            }
        } else {
            displaySize.y / 3
        }

        if (height > maxHeight) {
            height = maxHeight.toFloat()
        }

        // The padding is added after the cap, so the result can exceed maxHeight by 8 dp.
        height += 8 * metrics.density // space

        return Point(width.toInt(), height.toInt())
    }

    companion object {
        const val POPUPMENU_DEFAULT_GROUP: Int = 1
        const val BIZ_POPUPMENU_MIN_WIDTH = 40
        const val BIZ_POPUPMENU_DEFAULT_NORMAL_WIDTH = 240
        const val BIZ_POPUPMENU_DEFAULT_PULLDOWN_WIDTH = 180
        const val BIZ_POPUP_MENU_TABLE_VIEW_CONTROLLER_NOMAL_ROW_DEFAULT_HEIGHT = 44
        const val BIZ_POPUP_MENU_TABLE_VIEW_CONTROLLER_SEPARATOR_ROW_DEFAULT_HEIGHT = 1
        /**
         * Compared against popupMode set through setMode; any other value uses the normal width
         * rule.
         */
        const val POPUPMODE_PULLDOWN = 3
        const val POPUPMODE_INITIALSTATE = 0
    }
}
