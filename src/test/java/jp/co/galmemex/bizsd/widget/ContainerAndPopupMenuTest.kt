/*
 * Robolectric tests check BIZContainerLayout and BIZPopupMenu against the listener bridges the
 * engine hands in. Each bridge wraps a NativeFunctor with a numeric pointer, and
 * ShadowNativeFunctor records the calls made to each pointer. The assertions read those argument
 * lists back through params and check which functors were disposed. Each test builds views in a
 * fresh AppCompatActivity and idles the main Looper so that layout and posted callbacks run. It
 * then drives touches, scrolls or item clicks. The recorded engine state is cleared before and
 * after each test so that calls from one test never show up in another.
 */
package jp.co.galmemex.bizsd.widget

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import dalrira.NativeFunctor
import dalrira.impl.jp.co.opst.bizsd.widget.BIZContainerLayout_OnScrollFinishedListener
import dalrira.impl.jp.co.opst.bizsd.widget.BIZContainerLayout_OnSizeChangedListener
import dalrira.impl.jp.co.opst.bizsd.widget.BIZContainerLayout_OnTouchAfterGestureListener
import dalrira.impl.jp.co.opst.bizsd.widget.BIZContainerLayout_OnTouchBeforeGestureListener
import dalrira.impl.jp.co.opst.bizsd.widget.BIZPopupMenu_OnSelectionChangedListener
import engine.ShadowNativeFunctor
import jp.co.galmemex.bizsd.ui.BIZStatusBarView
import jp.co.galmemex.bizsd.v1.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The container and its status bar, and the popup menu. */
@RunWith(RobolectricTestRunner::class)
class ContainerAndPopupMenuTest {
    /**
     * JUnit creates a new instance of the class for each test, so every test gets its own
     * activity, already brought through its lifecycle by setup.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    // The stand-in's @Resetter is not run between tests (it is no generated ShadowProvider).
    @Before @After
    fun resetEngine() = ShadowNativeFunctor.reset()

    /**
     * Returns the recorded arguments for the functor with this pointer. Argument arrays become
     * lists because assertEquals compares arrays by identity, while it compares lists by content.
     */
    private fun params(ptr: Long) = ShadowNativeFunctor.paramsOf(ptr).map { if (it is Array<*>) it.toList() else it }

    /**
     * Runs everything queued on the paused main Looper, where layout passes and the clicks posted
     * by View wait.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Sends a press and then a release 50 ms later at the same point. It then idles so that the
     * click View posts on release has run before the assertions.
     */
    private fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    @Test
    fun containerReportsItsFirstSizeAndPlacesChildrenAtTheirLayoutParams() {
        val container = BIZContainerLayout(activity)
        var firstSizeChanges = 0
        // This plain Kotlin listener should fire on the first size change only, however often the
        // size changes afterwards.
        container.setOnFirstSizeChangedListener { firstSizeChanges++ }
        container.setOnSizeChangedListener(BIZContainerLayout_OnSizeChangedListener(NativeFunctor(1)))
        val child = View(activity)
        // The four ints are width 50, height 40, x 30 and y 20, as the child bounds asserted below
        // confirm.
        container.addView(child, BIZContainerLayout.LayoutParams(50, 40, 30, 20))
        // A plain ViewGroup.LayoutParams (as BIZDialogFragment adds) becomes the container's own.
        val plain = View(activity)
        container.addView(plain, ViewGroup.LayoutParams(1, 1))
        val statusBar = BIZStatusBarView(activity)
        container.addView(statusBar, BIZContainerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        activity.setContentView(container)
        idle()
        // A second layout 10 pixels taller changes the size again. The size functor therefore
        // records two calls, while the first-size listener stays at one.
        container.layout(0, 0, container.width, container.height + 10)

        assertEquals(1, firstSizeChanges)
        // The last recorded call carries the final width and height as two ints.
        assertEquals(listOf(container.width, container.height), params(1).last())
        assertEquals(2, params(1).size)
        assertEquals(listOf(30, 20, 50, 40), listOf(child.left, child.top, child.width, child.height))
        assertTrue(plain.layoutParams is BIZContainerLayout.LayoutParams)
        // The expected height is the platform's status_bar_height dimension, looked up by name in
        // the android package.
        val statusBarHeight = activity.resources.getDimensionPixelSize(
            activity.resources.getIdentifier("status_bar_height", "dimen", "android"))
        assertTrue(statusBarHeight > 0)
        assertEquals(statusBarHeight, statusBar.height)
    }

    @Test
    fun containerBracketsGesturesAndReportsTheRestingScroll() {
        val container = BIZContainerLayout(activity)
        var clicks = 0
        val button = Button(activity).apply { setOnClickListener { clicks++ } }
        container.addView(button, BIZContainerLayout.LayoutParams(100, 100, 0, 0))
        container.setOnTouchBeforeGestureListener(BIZContainerLayout_OnTouchBeforeGestureListener(NativeFunctor(2)))
        container.setOnTouchAfterGestureListener(BIZContainerLayout_OnTouchAfterGestureListener(NativeFunctor(3)))
        container.setOnScrollFinishedListener(BIZContainerLayout_OnScrollFinishedListener(NativeFunctor(4)))
        activity.setContentView(container)
        idle()

        // The button covers 0 to 100 on both axes, so a tap at (10, 10) lands on it and counts one
        // click.
        tap(container, 10f, 10f)
        assertEquals(1, clicks)
        // The before-gesture functor is called once for the press and once for the release.
        assertEquals(2, params(2).size)
        // Each call of the after-gesture functor carries the MotionEvent as its first argument, so
        // the actions read back as press, then release.
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), params(3).map { ((it as List<*>)[0] as MotionEvent).action })
        // In exclusive mode the gesture listener takes the touches and the children get none.
        container.gestureListener.setExclusiveMode(true)
        tap(container, 10f, 10f)
        // The count is still one, because the second tap never reached the button.
        assertEquals(1, clicks)

        // Two scroll steps are made in a row. After 200 ms without further scrolling, exactly one
        // report arrives, with the resting offset (0, 60) and not the intermediate 40.
        container.scrollTo(0, 40)
        container.scrollTo(0, 60)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf(listOf(0, 60)), params(4))
        // resetFunctor releases the three bridges, and their functors 2, 3 and 4 then appear as
        // disposed.
        container.resetFunctor()
        assertTrue(ShadowNativeFunctor.disposed.containsAll(listOf(2L, 3L, 4L)))
    }

    @Test
    fun popupMenuReportsTheChosenItemAndOpensSubmenus() {
        val anchor = Button(activity)
        activity.setContentView(anchor)
        idle()
        val menu = BIZPopupMenu(activity, anchor)
        menu.setOnSelectionChangedListener(BIZPopupMenu_OnSelectionChangedListener(NativeFunctor(5)))
        menu.setCheckable(true, true)
        menu.addItem("A", 0)
        val b = menu.addItem("B", 1)
        // B1 is added under B, which turns B into a submenu entry. The value 7 is what gets
        // reported when B1 is chosen.
        val b1 = menu.addItem("B1", 7, b)
        menu.show()
        idle()
        // The list is looked up in the menu's root layout only after show has run and the Looper
        // has idled.
        val list = menu.rootLayout!!.findViewById<ListView>(R.id.list)

        // Position 1 is B. Clicking it replaces the list with B's single child and makes the back
        // button visible.
        list.performItemClick(null, 1, 1)
        assertEquals(1, list.adapter.count)
        assertEquals(View.VISIBLE, menu.rootLayout!!.findViewById<View>(R.id.btnBack).visibility)
        // Position 0 of the submenu is B1. Choosing it reports the item with its value 7, closes
        // the window and leaves B1 checked.
        list.performItemClick(null, 0, 0)
        assertEquals(listOf(listOf(b1, 7)), params(5))
        assertFalse(menu.getPopupWindow().isShowing)
        assertTrue(b1.isChecked)
    }

    @Test
    fun popupMenuOpensAtTheFirstCheckedRow() {
        val anchor = Button(activity)
        activity.setContentView(anchor)
        idle()
        val menu = BIZPopupMenu(activity, anchor)
        menu.setCheckable(true, false)
        // Thirty rows are more than the window shows at once, so the first visible row reveals
        // where the list was scrolled to.
        repeat(30) { menu.addItem("item $it", it) }
        menu.setSelectedIndex(0)
        // Rows 0 and 20 are both selected, and the list opens at row 0, the first checked row,
        // rather than at row 20.
        menu.setSelectedIndex(20)
        menu.show()
        idle()
        val list = menu.rootLayout!!.findViewById<ListView>(R.id.list)
        // The first child of the ListView is the topmost visible row, whose title text names the
        // row shown there.
        assertEquals("item 0", (list.getChildAt(0) as ViewGroup).findViewById<android.widget.TextView>(R.id.titleTextView).text.toString())
    }
}
