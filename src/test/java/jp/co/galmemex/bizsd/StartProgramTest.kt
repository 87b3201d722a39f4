/*
 * Robolectric tests that launch MainActivity with a file-view intent and check how it brings up
 * the engine, the side-menu drawer and its sub-menus, and how it survives a configuration change.
 * The tests use the Shadow*Interop objects as a shared record: they read the registered
 * containers, the delivered intents, the event strings and the finalize count from them. The
 * helpers work on the main looper, which Robolectric keeps paused, so each step idles it
 * explicitly to let posted work and fragment transactions run. The side menu is re-read from its
 * container after each click, because menu changes replace the fragment there.
 */
package jp.co.galmemex.bizsd

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import engine.ShadowBIZAppShellInterop
import engine.ShadowBIZExecuteEngineContainerInterop
import engine.ShadowCRSContextInterop
import java.io.File
import java.time.Duration
import jp.co.galmemex.bizsd.devices.sato.smapri.ui.SmapriMenuFragment
import jp.co.galmemex.bizsd.interop.BIZAppShellInterop.ActivityState
import jp.co.galmemex.bizsd.ui.BIZRootFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.AbstractSideMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.CacheMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.ConnectionLicenseMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.DebugMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.ExternalLibrariesMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.LogMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.PrinterMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.RootMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.ScalingMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.SecurityMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.VersionInfoMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.printers.SatoPrinterMenuFragment
import jp.co.galmemex.bizsd.v1.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem

/**
 * The program's start: Robolectric launches MainActivity with the engine's stand-in (stubs/test/engine)
 * and writes PNGs of its window to target/start-window.png and target/start-drawer.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class StartProgramTest {

    /**
     * One instance serves every launch, so the first test can assert that the engine received
     * exactly this intent object in its list.
     */
    private val launchIntent = Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/start.crs"))

    /**
     * Advances the paused main looper by the given virtual time and runs every task due within it;
     * with the default of 0 it only runs what is already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Looked up again on every access, so it reflects the latest replacement; the cast throws
     * ClassCastException if the container holds any other fragment type.
     */
    private val MainActivity.sideMenu: AbstractSideMenuFragment
        get() = supportFragmentManager.findFragmentById(R.id.side_menu_fragment_container) as AbstractSideMenuFragment

    /**
     * Resolves the string resource, searches the side menu's preference tree depth-first for that
     * title, clicks the first match, then idles so the click's fragment transaction commits before
     * the caller reads sideMenu.
     */
    private fun MainActivity.clickMenu(title: Int) {
        val wanted = getString(title)
        // Returns the first preference whose title matches; a non-matching preference that is a
        // group is searched recursively, and null means no match anywhere below.
        fun find(group: PreferenceGroup): Preference? = (0 until group.preferenceCount).asSequence()
            .map { group.getPreference(it) }
            .firstNotNullOfOrNull { if (it.title == wanted) it else (it as? PreferenceGroup)?.let(::find) }
        // The !! turns a missing menu entry into a NullPointerException, which fails the test at
        // the click.
        find(sideMenu.preferenceScreen)!!.performClick()
        idle()
    }

    /** Draws frames while the drawer slides: DrawerLayout moves it from computeScroll, which draw calls. */
    private fun MainActivity.settleDrawer() {
        // The decor view must already be laid out, because Bitmap.createBitmap throws
        // IllegalArgumentException for a width or height of 0.
        val canvas = Canvas(Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888))
        // 40 frames of 16 ms each give 640 ms of virtual time; each draw lets computeScroll
        // advance the slide, and the last idle runs whatever the final frame posted.
        repeat(40) {
            idle(16)
            window.decorView.draw(canvas)
        }
        idle()
    }

    /**
     * Renders the whole window into an ARGB bitmap and saves it as PNG; the path is relative to
     * the working directory, and mkdirs creates target if it is absent.
     */
    private fun MainActivity.writeWindow(name: String) {
        val decor = window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * setup() takes the activity through create, start, resume and visible; the 100 ms idle lets
     * work posted after the first layout, such as engine start-up, finish before the test looks.
     */
    private fun start(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup().get().also { idle(100) }

    /**
     * Only create() runs at first, so the test can show that nothing reaches the engine before the
     * window gets a size; the later lifecycle steps then bring up the container, and destroy
     * finalizes it exactly once.
     */
    @Test
    fun startInitializesTheEngineAfterTheFirstSizeAndDeliversTheLaunchIntent() {
        val controller: ActivityController<MainActivity> =
            Robolectric.buildActivity(MainActivity::class.java, launchIntent).create()
        val activity = controller.get()
        // Kept so that the assertNotSame below can prove that the dispatcher callback replaced the
        // menu instead of reusing it.
        val menuBeforeDispatcher = activity.sideMenu
        assertFalse(activity.execContainer.isValid)
        assertTrue(ShadowBIZAppShellInterop.intents.isEmpty())

        // visible() attaches the window and triggers the first layout, which gives the root
        // container the non-zero size asserted below.
        controller.start().resume().visible()
        idle(100)

        val root = activity.supportFragmentManager.findFragmentById(R.id.root_fragment_container) as BIZRootFragment
        assertTrue(activity.isActivityRootFragment(root))
        assertTrue(root.container.width > 0 && root.container.height > 0)
        assertTrue(activity.execContainer.isValid)
        // Comparing against a one-element list proves that exactly one engine container was
        // registered and that it is this activity's own.
        assertEquals(listOf(activity.execContainer.nativeExecuteContainerPtr), ShadowBIZExecuteEngineContainerInterop.containers)
        assertEquals(listOf(launchIntent), ShadowBIZAppShellInterop.intents)
        assertTrue(ShadowBIZAppShellInterop.events.contains("onIntentReceived:true"))
        // The engine's dispatcher-ready callback put a new root menu into the drawer.
        assertTrue(activity.sideMenu is RootMenuFragment)
        assertNotSame(menuBeforeDispatcher, activity.sideMenu)
        activity.writeWindow("start-window.png")

        // After the full teardown the container is invalid and the finalize count is 1, so destroy
        // releases the engine exactly once.
        controller.pause().stop().destroy()
        assertFalse(activity.execContainer.isValid)
        assertEquals(1, ShadowBIZExecuteEngineContainerInterop.finalized)
    }

    /**
     * assertSame holds only if the activity handles the rotation itself instead of being
     * recreated; the open log menu, the unchanged container list and a zero finalize count show
     * that the UI and the engine were both kept.
     */
    @Test
    fun turningTheDeviceWithTheLogMenuOpenKeepsTheActivityAndTellsTheEngine() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup()
        idle(100)
        val activity = controller.get()
        activity.clickMenu(R.string.menu_log)
        // toList takes a copy, so the later comparison checks against the list as it was before
        // the rotation and not against the same mutable list.
        val containers = ShadowBIZExecuteEngineContainerInterop.containers.toList()

        // Copies the current configuration and swaps it to landscape with the 360x640 dp sizes
        // exchanged, which matches the w360dp-h640dp qualifier of the class.
        controller.configurationChange(Configuration(activity.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE; screenWidthDp = 640; screenHeightDp = 360
        })
        idle()

        assertSame(activity, controller.get())
        assertTrue(activity.sideMenu is LogMenuFragment)
        // An equal list and a zero finalize count mean that no engine container was created or
        // released by the rotation.
        assertEquals(containers, ShadowBIZExecuteEngineContainerInterop.containers)
        assertEquals(0, ShadowBIZExecuteEngineContainerInterop.finalized)
        assertTrue(ShadowBIZAppShellInterop.events.contains("onActivityStateChanged:${ActivityState.ConfigChanged.state}"))
    }

    @Test
    fun homeOpensTheDrawerAndClosingReturnsToTheRootMenu() {
        val activity = start()
        // Uses the same item id as the action-bar up button, so onOptionsItemSelected takes the
        // drawer-toggle path.
        val home = RoboMenuItem(android.R.id.home)

        activity.onOptionsItemSelected(home)
        activity.settleDrawer()
        assertTrue(activity.drawerController.isOpenedDrawer())
        assertTrue(ShadowBIZAppShellInterop.events.contains("onSideMenuOpened"))
        activity.writeWindow("start-drawer.png")

        // Opening the cache sub-menu while the drawer is open replaces the root menu in the side
        // container.
        activity.clickMenu(R.string.menu_cache)
        assertTrue(activity.sideMenu is CacheMenuFragment)
        // The same home item now closes the already-open drawer; the closing returns the side menu
        // to the root menu and records saveConfig.
        activity.onOptionsItemSelected(home)
        activity.settleDrawer()
        assertFalse(activity.drawerController.isOpenedDrawer())
        assertTrue(ShadowBIZAppShellInterop.events.contains("onSideMenuClosed"))
        assertTrue(activity.sideMenu is RootMenuFragment)
        // Closing the cache menu saved its settings.
        assertTrue(ShadowBIZAppShellInterop.events.contains("saveConfig"))

        // In the engine's debug mode the root menu's Cache and Debug entries are disabled on opening.
        ShadowCRSContextInterop.debugMode = true
        // debugMode is held on the shadow object and not per test, so the finally block resets it
        // even when an assertion fails; otherwise later tests would see the disabled entries.
        try {
            activity.onOptionsItemSelected(home)
            activity.settleDrawer()
            // Looks the entries up by key, not by title; !! fails the test if the root menu has no
            // such key.
            assertFalse(activity.sideMenu.findPreference<Preference>("menu_cache")!!.isEnabled)
            assertFalse(activity.sideMenu.findPreference<Preference>("menu_debug")!!.isEnabled)
        } finally {
            ShadowCRSContextInterop.debugMode = false
        }
    }

    /**
     * Walks the root menu: home and exit must reach the engine, and each sub-menu must open with
     * its exact fragment class and then return to the root menu through its back entry.
     */
    @Test
    fun rootMenuReachesTheEngineAndOpensEverySubMenu() {
        val activity = start()

        activity.clickMenu(R.string.menu_home)
        activity.clickMenu(R.string.menu_exit)
        assertTrue(ShadowBIZAppShellInterop.events.containsAll(listOf("logoutForSideMenu", "exitForSideMenu")))

        // Each title is paired with the exact fragment class it must open; assertEquals on
        // javaClass means that a subclass would not pass.
        val subMenus = listOf(
            R.string.menu_cache to CacheMenuFragment::class.java,
            R.string.menu_scaling to ScalingMenuFragment::class.java,
            R.string.menu_printer_settings to PrinterMenuFragment::class.java,
            R.string.menu_security_settings to SecurityMenuFragment::class.java,
            R.string.menu_debug to DebugMenuFragment::class.java,
            R.string.menu_licenseinfo to ConnectionLicenseMenuFragment::class.java,
            R.string.menu_versioninfo to VersionInfoMenuFragment::class.java,
            R.string.menu_log to LogMenuFragment::class.java,
        )
        for ((title, type) in subMenus) {
            activity.clickMenu(title)
            assertEquals(type, activity.sideMenu.javaClass)
            activity.clickMenu(R.string.menu_back)
            assertEquals(RootMenuFragment::class.java, activity.sideMenu.javaClass)
        }
        // Inside SatoPrinterMenuFragment, the printer-settings entry opens SmapriMenuFragment as
        // an extra fragment instead of replacing the side menu, so the test searches all fragments
        // for it and does not check sideMenu.
        activity.clickMenu(R.string.menu_printer_settings)
        activity.clickMenu(R.string.menu_printer_sato)
        assertEquals(SatoPrinterMenuFragment::class.java, activity.sideMenu.javaClass)
        activity.clickMenu(R.string.menu_printer_settings)
        assertTrue(activity.supportFragmentManager.fragments.any { it is SmapriMenuFragment })

        // The library list is reached from the version-info menu, so the test switches there
        // directly through the drawer controller before clicking.
        activity.drawerController.switchToVersionInfoMenu()
        activity.clickMenu(R.string.menu_library_list)
        assertEquals(ExternalLibrariesMenuFragment::class.java, activity.sideMenu.javaClass)
    }
}
