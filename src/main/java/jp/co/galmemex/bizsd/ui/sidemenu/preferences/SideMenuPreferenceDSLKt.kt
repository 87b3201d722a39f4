/*
 * Builder DSL for side-menu settings: screen installs a new PreferenceScreen on the fragment,
 * category adds categories to it, and the per-item builders add rows to a category. Each builder
 * creates the item from the parent's context, adds it to the parent and sets the title, and only
 * then runs the block. The block therefore sees the item already attached and can override the
 * title. The listener helpers wrap a receiver-style lambda in the matching Preference listener.
 */
@file:JvmName("SideMenuPreferenceDSLKt")

package jp.co.galmemex.bizsd.ui.sidemenu.preferences

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import jp.co.galmemex.bizsd.ui.sidemenu.fragments.AbstractSideMenuFragment

fun <T> T.screen(block: PreferenceScreen.() -> Unit)
    where T: AbstractSideMenuFragment {
    val screen = preferenceManager.createPreferenceScreen(requireContext())
    // The screen is set on the fragment before block runs, so children are added to the installed
    // screen.
    preferenceScreen = screen
    block(screen)
}

fun PreferenceScreen.category(title: CharSequence? = null, block: SideMenuPreferenceCategory.() -> Unit)
{
    block(SideMenuPreferenceCategory(context).apply {
        this@category.addPreference(this)
        setTitle(title)
    })
}

fun SideMenuPreferenceCategory.preference(title: CharSequence? = null, block: SideMenuPreference.() -> Unit)
{
    block(SideMenuPreference(context).apply {
        this@preference.addPreference(this)
        setTitle(title)
    })
}

fun SideMenuPreferenceCategory.switch(title: CharSequence? = null, block: SideMenuSwitchPreference.() -> Unit)
{
    block(SideMenuSwitchPreference(context).apply {
        this@switch.addPreference(this)
        setTitle(title)
    })
}

fun SideMenuPreferenceCategory.numberInput(title: CharSequence? = null, block: SideMenuNumberInputPreference.() -> Unit)
{
    block(SideMenuNumberInputPreference(context).apply {
        this@numberInput.addPreference(this)
        setTitle(title)
    })
}

fun SideMenuPreferenceCategory.radio(title: CharSequence? = null, block: SideMenuRadioPreference.() -> Unit)
{
    block(SideMenuRadioPreference(context).apply {
        this@radio.addPreference(this)
        setTitle(title)
    })
}

fun <T> T.onClick(block: T.() -> Unit) where T: Preference
{
    // Returning true reports the click as handled. On a SideMenuRadioPreference this replaces the
    // popup listener set in its init.
    onPreferenceClickListener = Preference.OnPreferenceClickListener {
        block(this@onClick)
        true
    }
}

fun SideMenuSwitchPreference.onChange(block: SideMenuSwitchPreference.(Boolean) -> Unit) {
    // The new value is cast to Boolean, and returning true lets the switch accept and store it.
    onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, v ->
        block(this@onChange, v as Boolean)
        true
    }
}

fun SideMenuNumberInputPreference.normalize(block: SideMenuNumberInputPreference.(Double) -> Double)
{
    // Setting normalizer re-runs updateSummary, so the current value is normalized at once, not
    // only after the next edit.
    normalizer = { block(this@normalize, it) }
}
