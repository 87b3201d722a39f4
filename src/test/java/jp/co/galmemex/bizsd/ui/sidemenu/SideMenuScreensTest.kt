/*
 * Drives the side-menu preference screens of the main activity under Robolectric on a tall screen,
 * with the engine's interop classes shadowed and their recorded state reset before each test.
 * Helpers open the drawer through the home button, find preferences by title anywhere in the tree,
 * click them, type on the number keypad popup, and read summaries and the latest dialog. The
 * cache, scaling, security and debug tests show their edits reaching the engine or preferences
 * only when the drawer closes, followed by a saveConfig event where asserted. Vm status, core
 * dump, cache clearing and the log commands act at once. Other tests cover licence import, version
 * info, library texts, the logger and the bounds of number inputs.
 */
package jp.co.galmemex.bizsd.ui.sidemenu

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import dalrira.NativeFunctor
import dalrira.impl.jp.co.opst.bizsd.ui.sidemenu.fragments.LogOperations
import engine.ShadowBIZAppShellInterop
import engine.ShadowCRSCacheManagerInterop
import engine.ShadowCRSContextInterop
import engine.ShadowCRSLicenseManagerInterop
import engine.ShadowNativeFunctor
import java.io.File
import java.time.Duration
import jp.co.galmemex.bizsd.MainActivity
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.AbstractSideMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.ConnectionLicenseMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.ExternalLibrariesMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.LoggerInfo
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.VersionInfoMenuFragment
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.SideMenuNumberInputPreference
import jp.co.galmemex.bizsd.v1.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The side-menu screens, reached from the action-bar home button and the root menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp")
class SideMenuScreensTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // The shadows keep their figures and call records in shared state, so each is cleared
        // before the activity starts; otherwise one test's values would show in the next.
        ShadowNativeFunctor.reset()
        ShadowBIZAppShellInterop.reset()
        ShadowCRSCacheManagerInterop.reset()
        ShadowCRSContextInterop.reset()
        ShadowCRSLicenseManagerInterop.imported.clear()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Advances the looper clock by 100 ms so startup tasks posted with short delays run before
        // the test begins.
        idle(100)
    }

    /**
     * The main looper is paused: this moves its clock forward by millis and runs every task due by
     * then, while 0 runs only tasks already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Read afresh on each use, because menu actions replace the fragment; the licence test
     * compares two reads to prove a rebuild.
     */
    private val menu: AbstractSideMenuFragment
        get() = activity.supportFragmentManager.findFragmentById(R.id.side_menu_fragment_container) as AbstractSideMenuFragment

    /**
     * Depth-first: each group's own title comes before the titles of its children.
     */
    private fun titles(group: PreferenceGroup = menu.preferenceScreen): List<String> =
        (0 until group.preferenceCount).map { group.getPreference(it) }
            .flatMap { listOf(it.title.toString()) + ((it as? PreferenceGroup)?.let(::titles) ?: listOf()) }

    /**
     * Returns the first match in depth-first order, searching a group's children only when the
     * group's own title does not match, and null when nothing matches.
     */
    private fun pref(title: String, group: PreferenceGroup = menu.preferenceScreen): Preference? =
        (0 until group.preferenceCount).asSequence().map { group.getPreference(it) }
            .firstNotNullOfOrNull { if (it.title == title) it else (it as? PreferenceGroup)?.let { g -> pref(title, g) } }

    private fun pref(title: Int) = pref(activity.getString(title))!!

    private fun click(title: Int) = pref(title).performClick().also { idle() }
    private fun click(title: String) = pref(title)!!.performClick().also { idle() }

    /** Home opens or closes the drawer; DrawerLayout slides it from computeScroll, which draw calls. */
    private fun home() {
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        val canvas = Canvas(Bitmap.createBitmap(activity.window.decorView.width, activity.window.decorView.height, Bitmap.Config.ARGB_8888))
        // Forty frames 16 ms apart give the slide about 640 ms of simulated time to finish before
        // the test goes on.
        repeat(40) { idle(16); activity.window.decorView.draw(canvas) }
        idle()
    }

    private fun openFromRoot(title: Int) {
        home()
        click(title)
    }

    /** Types on the number keypad popup: "C" clears, "." is the dot; the popup closes at the end. */
    private fun type(title: Int, keys: String) {
        click(title)
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        val ids = listOf(R.id.numberinput_bt0, R.id.numberinput_bt1, R.id.numberinput_bt2, R.id.numberinput_bt3,
            R.id.numberinput_bt4, R.id.numberinput_bt5, R.id.numberinput_bt6, R.id.numberinput_bt7,
            R.id.numberinput_bt8, R.id.numberinput_bt9)
        // Clearing first stops the new keys from being appended to the old value.
        popup.findViewById<View>(R.id.clear).performClick()
        // A digit k picks ids[k - '0'], so '7' presses numberinput_bt7; keys must therefore hold
        // only digits and dots.
        for (k in keys) popup.findViewById<View>(if (k == '.') R.id.numberinput_bt10 else ids[k - '0']).performClick()
        popup.findViewById<View>(R.id.numberinput_bt13).performClick()
        idle()
    }

    private fun summary(title: Int) = pref(title).summary.toString()
    private fun summary(title: String) = pref(title)!!.summary.toString()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun cacheMenuShowsTheEngineFiguresClearsAndWritesItsSettingsOnClose() {
        // Set before the menu opens so the screen shows these figures.
        ShadowCRSCacheManagerInterop.count = 3
        ShadowCRSCacheManagerInterop.totalSize = 1001
        openFromRoot(R.string.menu_cache)
        assertEquals("3", summary(R.string.menu_cache_count))
        assertEquals("2[kB]", summary(R.string.menu_cache_size))
        assertEquals("100 [MB]", summary(R.string.menu_max_cachesize))

        // This switch turns caching off, as the check after closing shows.
        click(R.string.menu_enable)
        // 750 is above the limit, so the input keeps 500, the upper bound also checked in
        // numberInputsNormaliseToTheirBounds.
        type(R.string.menu_max_cachesize, "750")
        assertEquals("500 [MB]", summary(R.string.menu_max_cachesize))
        // Clearing updates the shown count and size at once, while the size limit below still
        // holds its old value.
        click(R.string.menu_clear_cache)
        assertEquals("0", summary(R.string.menu_cache_count))
        assertEquals("0[kB]", summary(R.string.menu_cache_size))
        // Nothing reaches the engine before the menu closes.
        assertEquals(100L, activity.execContainer.cacheManager.getCacheSizeLimit())

        // Closing the drawer writes the enabled flag and the limit to the engine and saves the
        // configuration.
        home()
        assertFalse(activity.execContainer.cacheManager.isCacheEnabled())
        assertEquals(500L, activity.execContainer.cacheManager.getCacheSizeLimit())
        assertTrue(ShadowBIZAppShellInterop.events.contains("saveConfig"))
    }

    @Test
    fun scalingMenuWritesItsScalesOnCloseAndResetsAndFitsWhenReopened() {
        val shell = activity.execContainer.shell
        openFromRoot(R.string.menu_scaling)
        // The vertical entry of 20 is cut to the upper bound of 10, and scale summaries are shown
        // with two decimals.
        click(R.string.menu_scaling_override)
        type(R.string.menu_horz_scale, "2.5")
        type(R.string.menu_vert_scale, "20")
        assertEquals("10.00", summary(R.string.menu_vert_scale))
        home()
        assertTrue(shell.isEnableGlobalScaleFromSettings())
        assertEquals(2.5, shell.getOverriddenGlobalScaleRatioHorizontal(), 0.0)
        assertEquals(10.0, shell.getOverriddenGlobalScaleRatioVertical(), 0.0)
        // The font scale was never touched, so it is written as 1.0.
        assertEquals(1.0, shell.getOverriddenGlobalScaleRatioFont(), 0.0)
        assertTrue(ShadowBIZAppShellInterop.events.contains("saveConfig"))

        openFromRoot(R.string.menu_scaling)
        // Reopening shows the horizontal scale that was written to the engine on close.
        assertEquals("2.50", summary(R.string.menu_horz_scale))
        click(R.string.menu_zoom_reset)
        assertEquals(listOf("1.00", "1.00", "1.00"),
            listOf(R.string.menu_horz_scale, R.string.menu_vert_scale, R.string.menu_font_scale).map(::summary))
        // Form fit lets the engine fit the scales and shows what it holds.
        click(R.string.menu_form_fit)
        assertTrue(ShadowBIZAppShellInterop.events.contains("fitToForm"))
        // 10.00 is the vertical value written to the engine on the earlier close, not the 1.00
        // that reset has just shown.
        assertEquals("10.00", summary(R.string.menu_vert_scale))
    }

    @Test
    fun securityMenuSavesTheProviderSwitchInTheActivityPreferences() {
        openFromRoot(R.string.menu_security_settings)
        // With nothing saved the switch starts on; turning it off is stored under
        // google_security_provider only once the drawer closes.
        assertTrue((pref(R.string.menu_enable) as androidx.preference.SwitchPreference).isChecked)
        click(R.string.menu_enable)
        home()
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("google_security_provider", true))
    }

    @Test
    fun debugMenuAppliesVmStatusAtOnceAndTheSecurityLevelOnClose() {
        val ctx = activity.execContainer.ctx
        // "b" is stored before "a", yet the preferences dialog at 416 lists them sorted by key,
        // each with a bullet prefix.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("b", "2").putInt("a", 1).commit()
        openFromRoot(R.string.menu_debug)
        click(R.string.menu_display_vmstat)
        // Vm status reaches the engine on the click, before the drawer closes.
        assertTrue(activity.execContainer.shell.getShowVmStatus())

        assertEquals(activity.getString(R.string.menu_not_overwrite), summary(R.string.menu_overwrite))
        click(R.string.menu_overwrite)
        // Row 3 of the popup list is picked, and the summary then names security level 2.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
            .findViewById<ListView>(R.id.list).performItemClick(null, 3, 3)
        assertEquals(activity.getString(R.string.menu_security_2), summary(R.string.menu_overwrite))

        click(R.string.menu_coredump_output)
        assertEquals(1, ShadowCRSContextInterop.coreDumps)
        assertEquals("Core dump written.", ShadowToast.getTextOfLatestToast())
        click(R.string.menu_preferences)
        assertEquals("・a = 1\n・b = 2", latestDialog().message())

        // Until the drawer closes, the engine keeps -1, and only then receives level 2.
        assertEquals(-1, ctx.getOverriddenSecurityLevel())
        home()
        assertEquals(2, ctx.getOverriddenSecurityLevel())
    }

    @Test
    fun connectionLicenceImportIsRefusedByTheEngineAndTheMenuRebuilt() {
        // The licence file is placed under the app's private FileSystem/private_root folder, where
        // the file selector reached through shortcut entry 3 is expected to list it.
        val dir = File(activity.filesDir, "FileSystem/private_root").apply { mkdirs() }
        File(dir, "conn.lic").writeBytes(byteArrayOf(1, 2, 3))
        openFromRoot(R.string.menu_licenseinfo)
        val shown = menu
        // The engine holds no licence: only the menu and action categories.
        assertEquals(2, menu.preferenceScreen.preferenceCount)

        click(R.string.menu_import_license)
        val selector = latestDialog()
        selector.findViewById<Spinner>(R.id.spnShortcut)!!.setSelection(3)
        idle()
        val files = selector.findViewById<ListView>(R.id.fileView)!!
        // Row 1 is the first entry after the leading row the selector always shows, here conn.lic.
        files.performItemClick(null, 1, 1)
        selector.findViewById<View>(R.id.btnOK)!!.performClick()
        idle()

        // The file's bytes reach the engine unchanged; the engine refuses them, a toast says so,
        // and a new licence screen replaces the old one with the same two categories.
        assertEquals(listOf(listOf<Byte>(1, 2, 3)), ShadowCRSLicenseManagerInterop.imported.map { it.toList() })
        assertEquals("The licence could not be imported.", ShadowToast.getTextOfLatestToast())
        assertTrue(menu is ConnectionLicenseMenuFragment)
        assertNotSame(shown, menu)
        assertEquals(2, menu.preferenceScreen.preferenceCount)
    }

    @Test
    fun versionInfoShowsTheSystemAndOpensTheLicenceTextsAndLinks() {
        // Gives the device a known ID so the toast shown on clicking Device ID can be checked.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        openFromRoot(R.string.menu_versioninfo)
        assertEquals("1.0", summary(activity.getString(R.string.app_name_full)))
        assertEquals("0.0 (stand-in)", summary("CRS Engine"))
        assertEquals(activity.packageName, summary("Application ID"))
        assertEquals(android.os.Build.VERSION.RELEASE, summary("Android Version"))
        assertEquals("Error : Invalid", summary("Google Play Service")) // no Play services package on the device
        val metrics = activity.resources.displayMetrics
        assertEquals("${metrics.widthPixels} x ${metrics.heightPixels}", summary("Display Pixels"))

        click("Device ID")
        assertEquals("0123456789abcdef", ShadowToast.getTextOfLatestToast())
        // The EULA row of the licence category (the version category has a row of that title too).
        pref(activity.getString(R.string.app_name_full), pref(R.string.menu_license) as PreferenceGroup)!!.performClick()
        val eula = latestDialog().findViewById<View>(R.id.custom)
        // Follows first children down from the custom view; generateSequence stops at a view that
        // is not a group, and first throws if no WebView was met.
        val web = generateSequence(eula) { (it as? android.view.ViewGroup)?.getChildAt(0) }.first { it is WebView } as WebView
        assertEquals(String(activity.assets.open("OSS_License/LICENSE_BIZSD.txt").readBytes()), shadowOf(web).lastLoadDataWithBaseURL.data)

        click(R.string.menu_privacy_policy)
        // The privacy policy row starts a VIEW intent for the URL held in a string resource.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(activity.getString(R.string.privacy_policy_url), intent.dataString)

        click(R.string.menu_library_list)
        assertTrue(menu is ExternalLibrariesMenuFragment)
    }

    @Test
    fun externalLibrariesAreSortedAndEachOpensItsText() {
        home()
        // Jumps straight to the version screen instead of going through the root menu.
        activity.drawerController.switchToVersionInfoMenu()
        click(R.string.menu_library_list)
        // Only the titles after the first three are checked, and they must already be in
        // case-insensitive order.
        val names = titles().drop(3)
        assertEquals(names.sortedWith(String.CASE_INSENSITIVE_ORDER), names)
        assertTrue(names.containsAll(listOf("iconv", "OkHttp", "PAL")))

        click("iconv")
        assertEquals(String(activity.assets.open("OSS_License/LICENSE_ICONV.txt").readBytes()).trim(), latestDialog().message().trim())
        click("OkHttp")
        val all = activity.resources.openRawResource(R.raw.third_party_licenses).readBytes()
        // The OkHttp text is the 72 bytes starting at offset 72 of the raw third-party licence
        // resource.
        assertEquals(String(all, 72, 72), latestDialog().message())

        click(R.string.menu_back)
        assertTrue(menu is VersionInfoMenuFragment)
    }

    @Test
    fun logMenuDrivesTheEngineLoggerAndRefusesToClearWhileLogging() {
        // Answers are keyed by functor pointer: 64 returns the single logger, whose third value is
        // 7, and 65's answer is what the menu shows as the logging state.
        ShadowNativeFunctor.answers[64L] = arrayOf(LoggerInfo("app", "/data/log/app", 7L))
        ShadowNativeFunctor.answers[65L] = false
        ShadowNativeFunctor.answers[63L] = true
        activity.drawerController.setLoggerOperations(
            LogOperations(NativeFunctor(61), NativeFunctor(62), NativeFunctor(63), NativeFunctor(64), NativeFunctor(65)))
        openFromRoot(R.string.menu_log)
        assertTrue(titles().contains("app"))
        assertEquals("/data/log/app", summary(R.string.menu_log_directory))
        assertEquals(activity.getString(R.string.menu_log_state_stop), summary(R.string.menu_log_state))

        ShadowNativeFunctor.answers[65L] = true
        click(R.string.menu_log_start)
        assertEquals(activity.getString(R.string.menu_log_state_logging), summary(R.string.menu_log_state))
        click(R.string.menu_log_clear)
        assertEquals(activity.getString(R.string.menu_log_clear_failed_logger_is_logging), latestDialog().message())
        // While 65 reports logging, clearing shows a refusal and pointer 63 gets no call.
        assertTrue(ShadowNativeFunctor.paramsOf(63L).isEmpty())

        ShadowNativeFunctor.answers[65L] = false
        click(R.string.menu_log_stop)
        click(R.string.menu_log_clear)
        assertEquals(activity.getString(R.string.menu_log_state_stop), summary(R.string.menu_log_state))
        // The three calls made, start, stop and the clear that was allowed, reach 61, 62 and 63,
        // each with the logger's 7 as the single parameter.
        for (ptr in listOf(61L, 62L, 63L)) assertEquals(listOf(7L), ShadowNativeFunctor.paramsOf(ptr).map { (it as Array<*>).single() })
    }

    @Test
    fun numberInputsNormaliseToTheirBounds() {
        // Each call returns to the root menu, opens the given screen, and reads every value back
        // right after assigning it.
        fun normalised(menuTitle: Int, title: Int, inputs: List<Double>): List<Double> {
            activity.drawerController.switchToRootMenu()
            click(menuTitle)
            val input = pref(title) as SideMenuNumberInputPreference
            return inputs.map { input.value = it; input.value }
        }
        home()
        // Cache limit: values of 0 or less give 0, 1 is raised to 5, and anything above 500 gives
        // 500.
        assertEquals(listOf(0.0, 0.0, 5.0, 5.0, 500.0, 500.0),
            normalised(R.string.menu_cache, R.string.menu_max_cachesize, listOf(-1.0, 0.0, 1.0, 5.0, 500.0, 501.0)))
        // Font scale: values of 0 or less give 1.0, 0.05 is raised to 0.1, and 12.5 is cut to 10.
        assertEquals(listOf(1.0, 1.0, 0.1, 0.1, 10.0, 10.0),
            normalised(R.string.menu_scaling, R.string.menu_font_scale, listOf(-3.0, 0.0, 0.05, 0.1, 10.0, 12.5)))
    }
}
