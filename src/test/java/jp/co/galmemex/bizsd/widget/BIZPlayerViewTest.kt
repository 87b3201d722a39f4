/*
 * Checks that BIZPlayerView fits its surface to the preview aspect inside whatever size it is laid
 * out at, and reports each layout to a NativeFunctor listener numbered 8.
 */
package jp.co.galmemex.bizsd.widget

import android.app.Activity
import android.widget.FrameLayout
import dalrira.NativeFunctor
import dalrira.impl.jp.co.opst.bizsd.widget.BIZPlayerView_LayoutChangedListener
import engine.ShadowNativeFunctor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BIZPlayerViewTest {
    @Test
    fun theSurfaceIsFittedToThePreviewAspectAndLayoutsAreReported() {
        ShadowNativeFunctor.reset()
        val player = BIZPlayerView(Robolectric.buildActivity(Activity::class.java).setup().get())
        player.initView()
        player.setOnLayoutChangedListener(BIZPlayerView_LayoutChangedListener(NativeFunctor(8L)))

        // 16:9 in a wide view: full height, centred with side margins.
        player.setPreviewAspect(1280, 720)
        player.layout(0, 0, 1000, 500)
        var lp = player.surfaceView!!.layoutParams as FrameLayout.LayoutParams
        // Height-limited: the width is 500 × 1280 / 720 = 888.9, truncated to 888, with left
        // margin (1000 − 888) / 2 = 56.
        assertEquals(listOf(888, 500, 56, 0), listOf(lp.width, lp.height, lp.leftMargin, lp.topMargin))

        // The same aspect in a tall view: full width, centred with top and bottom margins.
        player.layout(0, 0, 400, 1000)
        lp = player.surfaceView!!.layoutParams as FrameLayout.LayoutParams
        // Width-limited: the height is 400 × 720 / 1280 = 225, with top margin (1000 − 225) / 2 =
        // 387.5, truncated to 387.
        assertEquals(listOf(400, 225, 0, 387), listOf(lp.width, lp.height, lp.leftMargin, lp.topMargin))
        // One report per layout call.
        assertEquals(2, ShadowNativeFunctor.paramsOf(8L).size)
    }
}
