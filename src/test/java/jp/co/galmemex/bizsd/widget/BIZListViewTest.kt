/*
 * Checks BIZListView and BIZExpandableListView as the engine uses them: rows come from items added
 * to the adapter, and taps, long taps and double taps reach NativeFunctor listeners whose
 * arguments ShadowNativeFunctor records by number. show() lays a list out at 400x800 and idles the
 * main looper so rows exist before getChildAt. doubleTap fakes a double tap with two timed
 * touches. For the expandable list, the tests check how positions among visible rows map to
 * indexes in the full item list when collapsing a group hides its members.
 */
package jp.co.galmemex.bizsd.widget

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import dalrira.NativeFunctor
import dalrira.impl.android.widget.AdapterView_OnItemClickListener
import dalrira.impl.android.widget.AdapterView_OnItemLongClickListener
import dalrira.impl.jp.co.opst.bizsd.widget.BIZExpandableListView_OnItemDoubleClickListener
import dalrira.impl.jp.co.opst.bizsd.widget.BIZListView_OnItemDoubleClickListener
import engine.ShadowNativeFunctor
import jp.co.galmemex.bizsd.widget.BIZExpandableListView.BIZExpandableListItem
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BIZListViewTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun forgetEarlierCalls() = ShadowNativeFunctor.reset()

    private fun show(list: ListView) {
        // The fixed 400x800 size gives the list room to lay out every row the tests touch.
        activity.setContentView(list, ViewGroup.LayoutParams(400, 800))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun doubleTap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        for ((at, action) in listOf(0L to MotionEvent.ACTION_DOWN, 10L to MotionEvent.ACTION_UP,
                100L to MotionEvent.ACTION_DOWN, 110L to MotionEvent.ACTION_UP)) {
            // The second tap starts 100 ms after the first, inside the platform's double-tap
            // timeout. Its events carry their own down time, so they read as a new gesture.
            val downTime = if (at < 100L) t else t + 100L
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, t + at, action, x, y, 0))
        }
    }

    /**
     * Index 2 of an item-click call's arguments (parent, view, position, id) is the position.
     */
    private fun positionOf(pointer: Long, call: Int = 0) = (ShadowNativeFunctor.paramsOf(pointer)[call] as Array<*>)[2]

    @Test
    fun engineFillsTheListAndGetsTapsLongTapsAndDoubleTaps() {
        val list = BIZListView(activity)
        listOf("one", "two", "three").forEach { list.adapter.add(BIZListView.BIZListItem(it)) }
        list.setOnItemClickListener(AdapterView_OnItemClickListener(NativeFunctor(1L)))
        list.setOnItemLongClickListener(AdapterView_OnItemLongClickListener(NativeFunctor(2L)))
        list.setOnItemDoubleClickListener(BIZListView_OnItemDoubleClickListener(NativeFunctor(3L)))
        // Row height is set before the first layout, and changed again below with a relayout.
        list.setItemHeight(60) // the engine sets the row height
        show(list)

        val row = list.getChildAt(1)
        list.performItemClick(row, 1, 1L)
        // The long-click listener returns the engine's answer, so true here is what makes
        // onItemLongClick return true.
        ShadowNativeFunctor.answers[2L] = true
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, 2, 2L))
        doubleTap(list, 10f, row.top + 2f)
        assertEquals(1, positionOf(1L))
        assertEquals(2, positionOf(2L))
        val density = activity.resources.displayMetrics.density
        // The double-tap listener gets the position and the tap point divided by density and
        // truncated to int. At density 2, for example, x 10 px would come through as 5.
        assertArrayEquals(arrayOf<Any?>(1, (10f / density).toInt(), ((row.top + 2f) / density).toInt()),
                ShadowNativeFunctor.paramsOf(3L)[0] as Array<*>)

        list.setItemHeight(120)
        shadowOf(Looper.getMainLooper()).idle()
        // A new item height applies to rows already shown once the looper has idled.
        assertEquals(120, list.getChildAt(0).height)

        // Replacing the listeners releases the engine's functors.
        list.resetFunctor()
        assertTrue(ShadowNativeFunctor.disposed.containsAll(listOf(1L, 2L, 3L)))
    }

    @Test
    fun singleAndMultipleSelectionKeepTheCheckedStateInTheItems() {
        val list = BIZListView(activity)
        listOf("a", "b", "c").forEach { list.adapter.add(BIZListView.BIZListItem(it)) }
        show(list)
        // Single choice is the default, and selectionMode switches the list to multiple choice.
        assertEquals(ListView.CHOICE_MODE_SINGLE, list.choiceMode)
        list.selectionMode = true
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, list.choiceMode)

        list.setItemChecked(0, true)
        list.setItemChecked(2, true)
        list.setItemChecked(0, false)
        // The checked state survives a reload, and each checked row shows its icon while unchecked
        // rows hide it.
        list.reloadData()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(list.isItemChecked(0))
        assertTrue(list.isItemChecked(2))
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById<View>(jp.co.galmemex.bizsd.v1.R.id.icon).visibility)
        assertEquals(View.GONE, list.getChildAt(0).findViewById<View>(jp.co.galmemex.bizsd.v1.R.id.icon).visibility)
    }

    @Test
    fun expandableListReportsIndexesInTheFullList() {
        val list = BIZExpandableListView(activity)
        // A group item repeats its own title in the second argument. A member leaves that empty
        // and names its group in the third.
        listOf(BIZExpandableListItem("A", "A", ""), BIZExpandableListItem("a1", "", "A"),
                BIZExpandableListItem("a2", "", "A"), BIZExpandableListItem("B", "B", ""),
                BIZExpandableListItem("b1", "", "B")).forEach { list.adapter.add(it) }
        list.setOnItemClickListener(AdapterView_OnItemClickListener(NativeFunctor(1L)))
        list.setOnItemDoubleClickListener(BIZExpandableListView_OnItemDoubleClickListener(NativeFunctor(3L)))
        show(list)
        assertEquals(5, list.childCount)

        // Toggling through a member collapses its group: a1 and a2 are hidden.
        list.changeExpand(2)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(list.isExpanded(0))
        // With A collapsed, the visible rows are A, B and b1.
        assertEquals(3, list.adapter.count)
        // Visible row 2 is b1, which is index 4 in the full list. getPosition maps it back to 2,
        // and gives -1 for the hidden a1.
        assertEquals(4, list.adapter.convertAllIndex(2))
        assertEquals(2, list.adapter.getPosition(list.adapter.getAllItem(4)))
        assertEquals(-1, list.adapter.getPosition(list.adapter.getAllItem(1)))

        list.performItemClick(list.getChildAt(2), 2, 2L)
        // The click listener receives the full-list index, 4, not the visible position 2.
        assertEquals(4, positionOf(1L))
        doubleTap(list, 10f, list.getChildAt(1).top + 2f)
        // Visible row 1 is B, reported as full index 3 in the first argument.
        assertEquals(3, (ShadowNativeFunctor.paramsOf(3L)[0] as Array<*>)[0])

        list.setExpand(0, true)
        assertEquals(5, list.adapter.count)
        // Past the last of the 5 items, the index converts to -1.
        assertEquals(-1, list.adapter.convertAllIndex(5))
        assertFalse(list.isGroup(1))
    }
}
