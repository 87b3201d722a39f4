/*
 * Extends ListView with a built-in BIZArrayAdapter whose BIZListItem entries carry their own
 * checked flag, so checking and querying items go through the adapter instead of ListView's own
 * check state. Touches first pass through dispatchTouchEvent, which can drop move events to freeze
 * scrolling. They then reach onTouchEvent, where a GestureDetector backed by the inner tap
 * listener turns double taps into OnItemDoubleClickListener callbacks with density-scaled
 * coordinates. The three listener setters each pass the outgoing listener to
 * IFunctorResettable.resetFunctor before storing the new one, and resetFunctor clears all three by
 * calling those setters with null.
 */
package jp.co.galmemex.bizsd.widget

import android.content.Context
import android.graphics.Rect
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.AdapterView
import android.widget.ListView

import dalrira.IFunctorResettable
import dalrira.resetFunctor

import jp.co.galmemex.bizsd.v1.R

class BIZListView: ListView, IFunctorResettable {


    /**
     * One row's data; toString returns only the title, so any text built from the item through
     * toString is just the title.
     */
    class BIZListItem(var title: String = "") {
        var isChecked: Boolean = false

        override fun toString(): String {
            return title
        }
    }

    /**
     * Backed by _selectionMode; setting it also switches choiceMode, with true giving multiple
     * choice and false giving single choice.
     */
    var selectionMode: Boolean
        get() = _selectionMode
        set(value) {
            _selectionMode = value
            choiceMode = if (value) ListView.CHOICE_MODE_MULTIPLE else ListView.CHOICE_MODE_SINGLE
        }

    interface OnItemDoubleClickListener {
        fun onItemDoubleClick(pos: Int, x: Int, y: Int)
    }


    private var _selectionMode = false
    private var arrayAdapter: BIZArrayAdapter
    private var isScrollEnabled = true
    private var onItemClickListenerImpl: AdapterView.OnItemClickListener? = null
    private var onItemLongClickListenerImpl: AdapterView.OnItemLongClickListener? = null
    private var onItemDoubleClickListenerImpl: OnItemDoubleClickListener? = null

    private var gestureDetector: GestureDetector

    constructor(context: Context) : super(context) {
        arrayAdapter = BIZArrayAdapter(context, R.layout.popup_menu_row)
        adapter = arrayAdapter
        gestureDetector = GestureDetector(context, BIZListViewTapListener(context))

        divider = null
        // Assigning through the property runs its setter, so the initial single-choice mode is
        // applied to choiceMode and not just stored.
        selectionMode = _selectionMode
    }


    override fun resetFunctor() {

        this.setOnItemClickListener(null)
        this.setOnItemLongClickListener(null)
        this.setOnItemDoubleClickListener(null)
    }

    override fun setOnItemClickListener(listener: OnItemClickListener?) {

        // The previous listener is passed to resetFunctor before it is overwritten; the long-click
        // and double-click setters follow the same order.
        IFunctorResettable.resetFunctor(onItemClickListenerImpl)
        onItemClickListenerImpl = listener
        super.setOnItemClickListener(listener)
    }

    override fun setOnItemLongClickListener(listener: OnItemLongClickListener?) {

        IFunctorResettable.resetFunctor(onItemLongClickListenerImpl)
        onItemLongClickListenerImpl = listener;
        super.setOnItemLongClickListener(listener)
    }


    /**
     * Only stored here; it is invoked from BIZListViewTapListener.onDoubleTap, not by ListView
     * itself.
     */
    fun setOnItemDoubleClickListener(listener: OnItemDoubleClickListener?) {

        IFunctorResettable.resetFunctor(onItemDoubleClickListenerImpl)
        onItemDoubleClickListenerImpl = listener;
    }


    override fun getAdapter(): BIZArrayAdapter {
        return arrayAdapter
    }


    fun setItemHeight(height: Int) {
        arrayAdapter.setItemHeight(height)
    }


    fun setScrollEnabled(isEnabled: Boolean) {
        isScrollEnabled = isEnabled
    }


    /**
     * Writes the flag to the adapter item instead of calling super, so isItemChecked reads it back
     * from the item; a null item is skipped.
     */
    override fun setItemChecked(position: Int, value: Boolean) {

        // リストの checkedパラメータ更新
        val item = arrayAdapter.getItem(position)
        item?.isChecked = value

        // trueの場合は選択された項目を画面内に移動する
        val firstVisiblePosition = firstVisiblePosition
        // Offset of the first visible row's top, captured now so the posted block can restore
        // exactly this scroll position.
        var y = 0

        val topChild = getChildAt(0)
        if (topChild != null) {
            y = topChild.top
        }


        if (value) {

            // Deferred with post, so the visibility checks below read the list's first and last
            // visible positions at that later point rather than now.
            this.post {

                // タッチ中でないことを確認
                if (!isInTouchMode) {
                    if (firstVisiblePosition >= 0) {
                        this.setSelectionFromTop(firstVisiblePosition, y)
                    }
                }

                val firstVisibleItem = this.firstVisiblePosition
                val lastVisibleItem = this.lastVisiblePosition

                if (firstVisibleItem != -1 && lastVisibleItem != -1) {

                    // Rows outside the visible range are scrolled into view; rows strictly between
                    // the first and last need nothing; only the first or last visible row is
                    // checked for clipping.
                    if (position < firstVisibleItem || lastVisibleItem < position) {

                        // 選択項目の位置が見えない領域にあるのでスクロールして強制的に領域内に移動する
                        this.smoothScrollToPosition(position)

                    } else if (position != firstVisibleItem && lastVisibleItem != position) {

                        // 選択項目の位置が中央の領域にあるので見える領域内にあるのでスクロールは不要

                    } else {

                        // 選択項目の位置が領域の端にある
                        val selectedView = getChildAt(position - firstVisibleItem)

                        if (selectedView != null) {

                            val rect = Rect()
                            selectedView.getHitRect(rect)

                            val displayHeight = this.height
                            val itemTop = rect.top
                            val itemHeight = selectedView.height + itemTop

                            // Here itemHeight is the row's bottom edge. Example: list height 450,
                            // row top 400 and height 100 give a bottom of 500, which exceeds 450,
                            // so the row is scrolled to top offset 450 - 100 = 350, putting its
                            // bottom at 450.
                            if (itemTop < 0) {

                                // 選択項目の上端が切れている
                                this.smoothScrollToPositionFromTop(position, 0)

                            } else if (displayHeight < itemHeight) {

                                // 選択項目の下端が切れている
                                this.smoothScrollToPositionFromTop(position, displayHeight - (itemHeight - itemTop))

                            } // end if
                        } // end if
                    } // end if
                } // end if
            }
        } // end if
    }


    /**
     * Reads the adapter item's own flag; a position with no item reports false.
     */
    override fun isItemChecked(position: Int): Boolean {

        return arrayAdapter.getItem(position)?.isChecked ?: false
    }


    /**
     * reloadData follows so rows already on screen are redrawn after the adapter is given the new
     * enabled state.
     */
    override fun setEnabled(isEnabled: Boolean) {
        super.setEnabled(isEnabled)
        arrayAdapter.setEnabled(isEnabled)
        reloadData()
    }


    fun reloadData() {
        this.invalidateViews()
        arrayAdapter.notifyDataSetChanged()
    }


    override fun onTouchEvent(ev: MotionEvent): Boolean {

        // 無効状態（選択不可）の場合は何もしない
        if (!isClickable) {
            return false
        }

        // ダブルタップを判定する（それ以外のタップは通常処理）
        if (gestureDetector.onTouchEvent(ev)) {
            // Only onDoubleTap returns true in the tap listener, so only a double tap is consumed
            // here and kept from ListView's own handling.
            return true
        }

        // 通常のタッチ処理
        return super.onTouchEvent(ev)
    }


    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {

        if (!isScrollEnabled && ev.action == MotionEvent.ACTION_MOVE) {

            // Move events are consumed without being dispatched while scrolling is disabled; down
            // and up events still pass through, so taps keep working.
            return true
        }

        return super.dispatchTouchEvent(ev)
    }


    inner class BIZListViewTapListener(private val context: Context) : GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

        override fun onShowPress(e: MotionEvent) {}
        override fun onSingleTapUp(e: MotionEvent): Boolean {return false}
        override fun onDown(e: MotionEvent): Boolean {return false}
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {return false}
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {return false}
        override fun onLongPress(e: MotionEvent) {}
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {return false}
        override fun onDoubleTapEvent(e: MotionEvent): Boolean {return false}


        override fun onDoubleTap(e: MotionEvent): Boolean {

            val metrics = context.resources.displayMetrics

            // ダブルタップ位置からポジションを取得
            val pos = pointToPosition(e.x.toInt(), e.y.toInt())

            // 選択されている項目をコールバックして引数を渡す
            if (pos >= 0) {

                // Coordinates are divided by display density; for example, x = 300 px at density
                // 2.0 is passed as 150.
                onItemDoubleClickListenerImpl?.onItemDoubleClick(pos, (e.x / metrics.density).toInt(),
                        (e.y / metrics.density).toInt())
            }

            // Returns true even when the tap lands outside any row (pos is -1), so the event is
            // consumed either way.
            return true
        }
    }
}
