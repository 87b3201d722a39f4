/*
 * Checks that BIZPulldownList keeps its items through insert, replace and delete, and shows them
 * in a popup ListView. Choosing a row there closes the popup, reports the position to a
 * NativeFunctor listener numbered 5, and becomes the selection the title is read from. The main
 * looper is idled so posted work and the popup's rows exist before they are touched.
 */
package jp.co.galmemex.bizsd.widget

import android.os.Looper
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import dalrira.NativeFunctor
import dalrira.impl.jp.co.opst.bizsd.widget.BIZPulldownList_OnSelectionChangeListener
import engine.ShadowNativeFunctor
import jp.co.galmemex.bizsd.v1.R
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
class BIZPulldownListTest {
    @Before
    fun forgetEarlierCalls() = ShadowNativeFunctor.reset()

    @Test
    fun choosingFromTheOpenedMenuReportsThePositionAndKeepsTheSelection() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val pulldown = BIZPulldownList(activity)
        activity.setContentView(pulldown, ViewGroup.LayoutParams(300, 60))
        listOf("red", "blue", "green").forEachIndexed { i, title -> pulldown.insertItem(title, i) }
        pulldown.replaceItem("yellow", 2)
        // Red, blue, yellow becomes blue, yellow after the deletion.
        pulldown.deleteItem(0)
        pulldown.setDropdownWidth(200)
        pulldown.setOnSelectionChangeListener(BIZPulldownList_OnSelectionChangeListener(NativeFunctor(5L)))
        // Setting the index from code is not reported: the first call recorded for functor 5 comes
        // from the menu choice below.
        pulldown.selectedIndex = 0
        assertEquals("blue", pulldown.getTitle())
        shadowOf(Looper.getMainLooper()).idle()

        // After the deletion "yellow" is the second row, and choosing it reports 1.
        pulldown.showPopupMenu()
        val popup = shadowOf(activity.application).latestPopupWindow
        assertTrue(popup.isShowing)
        val menuList = popup.contentView.findViewById<ListView>(R.id.list)
        // The idle lets the popup's list lay out its rows, so getChildAt(1) exists.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, menuList.adapter.count)
        menuList.performItemClick(menuList.getChildAt(1), 1, 1L)

        assertFalse(popup.isShowing)
        assertArrayEquals(arrayOf<Any?>(1), ShadowNativeFunctor.paramsOf(5L)[0] as Array<*>)
        assertEquals(1, pulldown.selectedIndex)
        assertEquals("yellow", pulldown.getTitle())

        // Floating mode shows the menu centred; an out-of-range selection reads as no title.
        pulldown.isFloatingMode = true
        pulldown.showPopupMenu()
        assertTrue(shadowOf(activity.application).latestPopupWindow.isShowing)
        pulldown.dismissPopupMenu()
        pulldown.clearSelectedIndex()
        // With no selection, the title reads as an empty string.
        assertEquals("", pulldown.getTitle())
    }
}
