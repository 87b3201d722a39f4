/*
 * Checks, in a MainActivity, where BIZSlideMenu's body sits on screen when closed, open and closed
 * again, both for a set width and for the default size at all four positions. Positions are read
 * as layout bounds shifted by the view's translation, so they hold whether a slide moves the view
 * by layout or by translation. Each step idles the main looper for 500 ms, and the asserts assume
 * every slide has finished within that time.
 */
package jp.co.galmemex.bizsd.widget

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.time.Duration
import jp.co.galmemex.bizsd.MainActivity
import jp.co.galmemex.bizsd.v1.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BIZSlideMenuTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    // Where the menu body is on screen, relative to the root fragment's layout.
    private fun bodyBounds(menu: View) = listOf(menu.left + menu.translationX.toInt(), menu.top + menu.translationY.toInt(),
            menu.right + menu.translationX.toInt(), menu.bottom + menu.translationY.toInt())

    @Test
    fun theMenuSlidesInFromItsSideAndTappingTheShadowClosesIt() {
        idle()
        val root = activity.findViewById<ViewGroup>(R.id.root)
        val slide = BIZSlideMenu(activity)
        // Position 2 slides in from the right edge: when closed, the body's left edge sits at the
        // root's width.
        slide.setPosition(2)
        slide.setContentWidth(200)
        slide.setContent(BIZContainerLayout(activity))
        idle()
        val body = activity.findViewById<View>(R.id.slide_menu_body)
        val shadow = activity.findViewById<View>(R.id.slide_menu_shadow)
        assertEquals(root.width, bodyBounds(body)[0])

        slide.open()
        idle()
        // When open, the body takes the full height and the set 200-pixel width at the right edge,
        // and the shadow appears behind it.
        assertEquals(listOf(root.width - 200, 0, root.width, root.height), bodyBounds(body))
        assertEquals(View.VISIBLE, shadow.visibility)

        shadow.performClick()
        idle()
        // A tap on the shadow closes the menu and hides the shadow.
        assertEquals(root.width, bodyBounds(body)[0])
        assertEquals(View.GONE, shadow.visibility)

        // Opened again, it comes back to the same place.
        slide.open()
        idle()
        assertEquals(root.width - 200, bodyBounds(body)[0])
        slide.close()
        idle()
        // Opened right after a width change, it slides in by the new width; reopened during the
        // slide-out, it keeps the shadow that closes it.
        slide.setContentWidth(300)
        slide.open()
        idle()
        assertEquals(root.width - 300, bodyBounds(body)[0])
        slide.close()
        slide.open()
        idle()
        assertEquals(View.VISIBLE, shadow.visibility)
        slide.finalizeView()
        // finalizeView takes the menu's views out of the activity.
        assertEquals(null, activity.findViewById<View>(R.id.slide_menu_body))
    }

    @Test
    fun aClosedMenuOfTheDefaultSizeIsWhollyOutsideOnEverySide() {
        idle()
        val root = activity.findViewById<ViewGroup>(R.id.root)
        for (position in 0..3) {
            val slide = BIZSlideMenu(activity)
            slide.setPosition(position)
            slide.updateContentSizeAndPosition()
            idle()
            // Each new menu adds its view as the root's last child, which is where its body is
            // looked up.
            val body = (root.getChildAt(root.childCount - 1) as ViewGroup).findViewById<View>(R.id.slide_menu_body)
            val (left, top, right, bottom) = bodyBounds(body)
            // Closed, the body lies entirely past one edge of the root.
            assertTrue("position $position", right <= 0 || left >= root.width || bottom <= 0 || top >= root.height)

            slide.open()
            idle()
            // At the default size, the open body covers the whole root.
            assertEquals("position $position", listOf(0, 0, root.width, root.height), bodyBounds(body))
            slide.close()
            idle()
            // Even positions slide horizontally and odd ones vertically. maxOf(−v, v) is |v|, so a
            // closed body is offset by the full width or height on either side.
            assertEquals("position $position", (if (position % 2 == 0) root.width else root.height),
                    if (position % 2 == 0) maxOf(-bodyBounds(body)[0], bodyBounds(body)[0]) else maxOf(-bodyBounds(body)[1], bodyBounds(body)[1]))
            // Removing the menu keeps the next position's menu from stacking on this one.
            slide.finalizeView()
        }
    }
}
