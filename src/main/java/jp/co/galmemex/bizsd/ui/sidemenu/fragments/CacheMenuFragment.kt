/*
 * Builds the cache settings menu: a back row, an enable switch, a size limit input, rows showing
 * the cache count and size, and a clear action. The switch and the number input are kept in
 * lateinit fields. onDestroyView reads them back into the cache manager and saves the shell
 * config, so this code applies the edits when the view is destroyed. The two information rows keep
 * refresher lambdas, and the clear action calls them again after clearing.
 */
package jp.co.galmemex.bizsd.ui.sidemenu.fragments

import android.os.Bundle

import jp.co.galmemex.bizsd.ui.sidemenu.preferences.SideMenuNumberInputPreference
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.SideMenuSwitchPreference
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.category
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.normalize
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.numberInput
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.onClick
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.preference
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.screen
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.switch
import jp.co.galmemex.bizsd.v1.R

class CacheMenuFragment : AbstractSideMenuFragment() {
    /**
     * Assigned inside the switch builder block. onDestroyView needs onCreatePreferences to have
     * run first, or reading this field throws.
     */
    private lateinit var isCacheEnabledPreference: SideMenuSwitchPreference
    private lateinit var cacheSizeLimitPreference: SideMenuNumberInputPreference

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) = screen {
        val cacheManager = execContainer.cacheManager

        category(getString(R.string.menu_menu)) {
            preference(getString(R.string.menu_back)) {
                onClick {
                    drawerController.switchToRootMenu()
                }
            }
        }

        category(getString(R.string.menu_cache_settings)) {
            switch(getString(R.string.menu_enable)) {
                isCacheEnabledPreference = this
                isChecked = cacheManager.isCacheEnabled()
            }
            numberInput(getString(R.string.menu_max_cachesize)) {
                cacheSizeLimitPreference = this
                // The input holds a Double. onDestroyView truncates it back to a Long.
                value = cacheManager.getCacheSizeLimit().toDouble()
                format = "%3.0f [MB]"
                maxIntegerLength = 3
                maxDecimalLength = 0
                // Clamps the entered value: -3 or 0 becomes 0, 3 becomes 5, 800 becomes 500, and
                // 120 stays 120.
                normalize { result ->
                    return@normalize when {
                        result <= 0 -> 0.0
                        result < 5 -> 5.0
                        result > 500 -> 500.0
                        else -> result.toDouble()
                    }
                }
            }
        }
        // Summary refreshers, called again after the cache is cleared
        var updateCacheCount: (() -> Unit)? = null
        // Nullable because each one is assigned only inside its row's builder block, which runs
        // later in this method.
        var updateCacheSize: (() -> Unit)? = null
        category(getString(R.string.menu_information)) {
            preference(getString(R.string.menu_cache_count)) {
                updateCacheCount = {
                    summary = cacheManager.getCacheCount().toString()
                }
                // Runs once right away, so the summary is filled in when the screen is built.
                updateCacheCount!!()
            }
            preference(getString(R.string.menu_cache_size)) {
                updateCacheSize = {
                    summary = "${Math.ceil(cacheManager.getCacheTotalSize().toDouble() / 1000).toLong()}[kB]"
                }
                updateCacheSize!!()
            }
        }
        category(getString(R.string.menu_action2)) {
            preference(getString(R.string.menu_clear_cache)) {
                onClick {
                    cacheManager.clearCache()
                    // The safe calls only matter if a row block never ran. After building, both
                    // refreshers are set and the summaries show the cleared cache.
                    updateCacheCount?.invoke()
                    updateCacheSize?.invoke()
                }
            }
        }
    }

    override fun onDestroyView() {
        val shell = execContainer.shell
        val cacheManager = execContainer.cacheManager

        // The values are written back before super.onDestroyView(), while the preference objects
        // are still reachable.
        cacheManager.setCacheEnabled(isCacheEnabledPreference.isChecked)
        cacheManager.setCacheSizeLimit(cacheSizeLimitPreference.value.toLong())
        shell.saveConfig()
        super.onDestroyView()
    }
}
