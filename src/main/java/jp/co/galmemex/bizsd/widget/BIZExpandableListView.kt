/*
 * Shows a list of grouped rows whose adapter holds every row, hidden or shown, in one flat list,
 * where group rows carry a key and member rows a groupKey naming their group. Click, long-click
 * and double-tap callbacks get positions run through convertAllIndex, so listeners receive indices
 * in the full list rather than screen positions, and methods such as setExpand and setItemChecked
 * take those full indices through getAllItem. Changing a group's state follows a fixed order: set
 * isExpanded, then updateItemVisibility so the adapter recomputes what is shown, then
 * notifyDataSetChanged to redraw. Touches pass through dispatchTouchEvent, which can swallow
 * moves, and then onTouchEvent, which offers them to the double-tap detector first.
 */
package jp.co.galmemex.bizsd.widget

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.AdapterView
import android.widget.ListView

import dalrira.IFunctorResettable
import dalrira.resetFunctor

import jp.co.galmemex.bizsd.v1.R

class BIZExpandableListView(context: Context) : ListView(context), IFunctorResettable {
    /**
     * リスト項目用のデータクラス
     * @param[title]       項目に表示するタイトル名
     * @param[key]         グループを一意に識別するキー
     * @param[groupKey]    所属するグループのキー
     * @param[isExpanded]  グループを展開状態にするかどうか(グループの場合のみ使用)
     */
    class BIZExpandableListItem @JvmOverloads constructor(
        var title    : String,
        var key      : String,
        var groupKey : String,
        var isExpanded: Boolean = true
    ) {
        var index         : Int     = 0
        var isChecked     : Boolean = false
        var level         : Int     = 0
        var isVisible     : Boolean = true
        var isExpandable  : Boolean = true
        /**
         * Worked out once at construction from key, so a row built with an empty key is a member
         * row, and later changing key does not change isGroup.
         */
        var isGroup       : Boolean = (key.isNotEmpty())
        override fun toString(): String { return title }
    }


    /**
     * ダブルタップを検出するための UI Gesture リスナの実装
     */
    inner class BIZListViewTapListener(private val context:Context):GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
        override fun onDown(e:MotionEvent):Boolean   {return false}
        override fun onShowPress(e:MotionEvent)      {}
        override fun onLongPress(e:MotionEvent)      {}
        override fun onSingleTapUp(e:MotionEvent)    :Boolean {return false}
        override fun onSingleTapConfirmed(e:MotionEvent):Boolean {return false}
        override fun onFling(e1:MotionEvent?, e2:MotionEvent, velocityX:Float, velocityY:Float):Boolean {return false}
        override fun onScroll(e1:MotionEvent?, e2:MotionEvent, distanceX:Float, distanceY:Float):Boolean {return false}
        override fun onDoubleTap(e:MotionEvent):Boolean {
            // DPI を取得しておく
            val disp = context.resources.displayMetrics
            // pointToPosition gives -1 when the tap falls outside any row, and only a non-negative
            // converted index reaches the listener; x and y are divided by density, so at density
            // 2.0 a tap at 300 px is reported as 150.
            val pos = pointToPosition(e.x.toInt(), e.y.toInt())
            val allPos = _adapter.convertAllIndex(pos)
            if (allPos >= 0) {
                // リスナが登録されていたらコールバック
                itemDoubleClickListener?.onItemDoubleClick(allPos, (e.x / disp.density).toInt(), (e.y / disp.density).toInt())
            }
            // Returning true makes the detector report the event as handled, so onTouchEvent skips
            // the ListView's own handling for it.
            return true
        }
        override fun onDoubleTapEvent(e:MotionEvent):Boolean {return false}
    }

    /**
     * Built before _adapter is initialised, which works because the listener reads _adapter only
     * when a double tap arrives.
     */
    private val gestureDetector: GestureDetector = GestureDetector(context, BIZListViewTapListener(context))

    /**
     * 仮想データリスト
     * 表示／非表示の切り替えを含めたすべてのアイテムを一次元のリストで受け持つ
     * 表示部分の更新はadapter.notifyDataSetChangedでだけ行う。
     */
    private val _adapter = BIZExpandableArrayAdapter(context, R.layout.popup_menu_row)
    private var _isScrollEnabled = true // スクロールを許可するかどうか
    /**
     * Holds 1dp in pixels, or 0 when that rounds below one pixel, and is used only when
     * setDivider(true, color) turns a divider on.
     */
    private val dividerHeight: Int

    @Suppress("unused")
    interface OnItemDoubleClickListener{   // ListViewのdouble tap コールバック
        fun onItemDoubleClick(pos:Int, x:Int, y:Int)
    }



    init {
        // dpi 取得
        val disp         = resources.displayMetrics
        val dividerHeight = (1.0F * disp.density).toInt() // 線の幅 (1dp をピクセルに換算)

        // The local value shadows this field, so the assignment is done through also; at density
        // 0.75 the product truncates to 0, and at 2.625 it becomes 2.
        dividerHeight.also { this.dividerHeight = (if (it < 1 ) 0 else it) }

        // Adapterを登録
        setAdapter(_adapter)

        // 区切り線は表示しない
        setDivider(null)
    }


    // 登録済みのリスナを解放
    override fun resetFunctor() {
        // Each setter below calls resetFunctor on the listener it replaces, so passing null
        // releases all three.
        setOnItemClickListener(null)
        setOnItemLongClickListener(null)
        setOnItemDoubleClickListener(null)
    }


    private var itemClickListener : AdapterView.OnItemClickListener? = null
    override fun setOnItemClickListener(l: AdapterView.OnItemClickListener?) {
        this.itemClickListener.resetFunctor()
        this.itemClickListener = l
        // The wrapper is installed even when l is null, and it converts the screen position to the
        // full-list index while passing id through unchanged.
        super.setOnItemClickListener { parent, view, position, id ->
            itemClickListener?.onItemClick(parent, view, _adapter.convertAllIndex(position), id)
        }
    }

    private var itemLongClickListener : AdapterView.OnItemLongClickListener? = null
    override fun setOnItemLongClickListener(l: AdapterView.OnItemLongClickListener?) {
        this.itemLongClickListener.resetFunctor()
        this.itemLongClickListener = l
        super.setOnItemLongClickListener { parent, view, position, id ->
            itemLongClickListener?.onItemLongClick(parent, view, _adapter.convertAllIndex(position), id) ?: false
        }
    }

    private var itemDoubleClickListener : OnItemDoubleClickListener? = null
    @Suppress("unused")
    fun setOnItemDoubleClickListener(l:OnItemDoubleClickListener?) {
        this.itemDoubleClickListener.resetFunctor()
        this.itemDoubleClickListener = l
    }

    /**
     * The return type is narrowed to the concrete adapter so callers can reach its full-list
     * methods without a cast.
     */
    override fun getAdapter(): BIZExpandableArrayAdapter {
        return _adapter
    }


    /**
     * These accessors only forward to the adapter's fields, so the new sizes or icon position show
     * only after the adapter redraws its rows.
     */
    @Suppress("unused", "INAPPLICABLE_JVM_NAME")
    @JvmName("getItemHeight")
    fun getItemHeight():Int {
        return _adapter.itemHeight
    }

    @Suppress("unused", "INAPPLICABLE_JVM_NAME")
    @JvmName("setItemHeight")
    fun setItemHeight(v:Int) {
        _adapter.itemHeight = v
    }

    @Suppress("unused", "INAPPLICABLE_JVM_NAME")
    @JvmName("getGroupHeight")
    fun getGroupHeight():Int {
        return _adapter.groupHeight
    }

    @Suppress("unused", "INAPPLICABLE_JVM_NAME")
    @JvmName("setGroupHeight")
    fun setGroupHeight(v:Int) {
        _adapter.groupHeight = v
    }


    @Suppress("unused", "INAPPLICABLE_JVM_NAME")
    @JvmName("getImagePos")
    fun getImagePos():Int {
        return _adapter.iconPos
    }

    // アイコン位置の変更
    @Suppress("unused", "INAPPLICABLE_JVM_NAME")
    @JvmName("setImagePos")
    fun setImagePos(v: Int) {
        _adapter.iconPos = v
    }

    @Suppress("unused")
    fun setDivider(enabled:Boolean, color:Int) {
        if (!enabled) {
            // Passing null removes any divider, which is also the state set up in init.
            this.setDivider(null)
        } else {
            this.setDivider(ColorDrawable(color))
            this.setDividerHeight(dividerHeight)
        }
    }

    @Suppress("unused")
    fun isScrollEnabled():Boolean {
        return _isScrollEnabled
    }

    @Suppress("unused")
    fun setScrollEnabled(v:Boolean) {
        _isScrollEnabled = v
    }

    fun isGroup(pos:Int):Boolean {
        return _adapter.getAllItem(pos)?.isGroup ?: false
    }

    fun setExpand(pos:Int, expand:Boolean) {
        val item = _adapter.getAllItem(pos)
        // Non-group rows and positions for which getAllItem gives null are ignored.
        if (item?.isGroup ?: false) {
            item!!.isExpanded = expand
            updateItemVisibility()
            _adapter.notifyDataSetChanged()
        }
    }

    // グループの開閉を切り替える（グループ以外の項目なら所属するグループを切り替える）
    fun changeExpand(pos:Int) {
        val parentItem = _adapter.getAllItem(pos)

        if (parentItem != null) {
            if (!parentItem.isGroup) {
                // Walks back from the row above pos; the first row with a non-empty key ends the
                // search and is toggled only if it matches groupKey, while a keyless row of
                // another group ends it with no change. Example: rows G(key a), m1(groupKey a),
                // m2(groupKey a), changeExpand(2) passes m1 and toggles G.
                for (seek in pos - 1 downTo 0) {
                    val group = _adapter.getAllItem(seek)
                    if (group != null) {
                        if (group.key.isNotEmpty()) {
                            if (group.key == parentItem.groupKey) {
                                group.isExpanded = !group.isExpanded
                                updateItemVisibility()
                                _adapter.notifyDataSetChanged()
                            }
                            return
                        } else if (group.groupKey != parentItem.groupKey) {
                            return
                        }
                    }
                }
                return
            }
            parentItem.isExpanded = !parentItem.isExpanded
            updateItemVisibility()
            _adapter.notifyDataSetChanged()
        }
    }

    fun isExpanded(pos:Int):Boolean {
        val item = _adapter.getAllItem(pos)
        return item?.isGroup == true && item.isExpanded
    }
    fun setExpandable(pos:Int, isExpandable:Boolean) {
        var item = _adapter.getAllItem(pos)
        // Only the flag is stored; nothing is redrawn or recomputed here.
        if (item?.isGroup == true) {
            item.isExpandable = isExpandable
        }
    }

    fun isExpandable(pos:Int):Boolean {
        val item = _adapter.getAllItem(pos)
        return item?.isGroup == true && item.isExpandable
    }

    fun updateItemVisibility() {
        _adapter.updateVisibility()
    }


    override fun setItemChecked(pos:Int, value:Boolean) {
        // チェック状態を設定
        val item = _adapter.getAllItem(pos)
        if (item != null) {
            // Marks the row in the full list but does not redraw it, so callers refresh
            // separately.
            item.isChecked = value
        }

        // スクロール位置の保存
        val index = firstVisiblePosition
        // Saves the first visible row and its pixel offset so the scroll position can be restored
        // after layout.
        var top = 0
        val view = getChildAt(0)
        if (view != null) {
            top = view.top
        }

        val setPos = _adapter.getPosition(item)
        // Scrolling runs only when checking a row the adapter can locate, and is posted so it
        // happens after pending layout.
        if ((setPos != -1) && value) {
            post {
                // タッチモードでなければ保存したスクロール位置に戻す
                if (!isInTouchMode && (index >= 0)) {
                    setSelectionFromTop(index, top)
                }

                // 表示中の範囲を取得
                val first = firstVisiblePosition
                val last = lastVisiblePosition
                if ((first != -1) && (last != -1)) {

                    // 表示範囲外ならその位置までスクロール
                    if ((setPos < first) || (setPos > last)) {
                        smoothScrollToPosition(setPos)
                    } else if ((setPos == first) || (setPos == last)) {
                        // フォーカスがある項目が完全に表示されているかを確認する
                        val setRow = getChildAt(setPos - first)
                        if (setRow != null) {
                            val rect = Rect()
                            setRow.getHitRect(rect)
                            // A partly hidden edge row is scrolled fully into view: with height
                            // 500, a row top of 460 and a row height of 60, 520 exceeds 500, so
                            // the row is moved to start at 440.
                            if (rect.top < 0) {
                                smoothScrollToPositionFromTop(setPos, 0)
                            } else if (height < (rect.top + setRow.height)) {
                                smoothScrollToPositionFromTop(setPos, height - setRow.height)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun isItemChecked(position:Int):Boolean {
        val item = _adapter.getAllItem(position)
        return if (item != null) item.isChecked else false
    }

    override fun setEnabled(enabled:Boolean) {
        super.setEnabled(enabled)
        // The adapter gets the flag as well, and the reload redraws every row with the new state.
        _adapter.isEnabled = enabled
        reloadData()
    }

    fun reloadData() {
        // Invalidating the children first makes existing rows redraw too, not only those the
        // adapter rebinds.
        invalidateViews()
        _adapter.notifyDataSetChanged()
    }

    override fun onTouchEvent(ev:MotionEvent):Boolean {
        // A non-clickable list drops every touch here, so neither double taps nor the ListView's
        // own touch handling happen.
        if (!isClickable) {
            return false
        } else {
            return gestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // With scrolling off, only ACTION_MOVE is consumed, so down and up still arrive and taps
        // and double taps keep working.
        return if (!_isScrollEnabled && ev.action == MotionEvent.ACTION_MOVE) {
            true //　スクロールの場合
        } else super.dispatchTouchEvent(ev)        //　それ以外の場合

    }
} // class BIZExpandableListView
