/*
 * Builds the side-menu page holding a back entry and one switch under the Google security provider
 * heading. The switch starts from the activity's private preferences under the key
 * google_security_provider, and onDestroyView writes its state back under the same key.
 */
package jp.co.galmemex.bizsd.ui.sidemenu.fragments

import android.content.Context
import android.os.Bundle
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.SideMenuSwitchPreference
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.category
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.onClick
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.preference
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.screen
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.switch
import jp.co.galmemex.bizsd.v1.R

class SecurityMenuFragment : AbstractSideMenuFragment()
{
	private lateinit var isGoogleSecurityProvider: SideMenuSwitchPreference

	override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?)
	{
		screen {
			val shell = this@SecurityMenuFragment.execContainer.shell

			// 戻り
			category(getString(R.string.menu_menu)) {
				preference(getString(R.string.menu_back)) {
					onClick {
						this@SecurityMenuFragment.drawerController.switchToRootMenu()
					}
				}
			}

			category(getString(R.string.menu_google_security_provider)) {
				switch(getString(R.string.menu_enable)) {
					this@SecurityMenuFragment.isGoogleSecurityProvider = this
					val activity = this@SecurityMenuFragment.mainActivity
					val prefs = activity.getPreferences(Context.MODE_PRIVATE)
					// With the default true, the switch shows on until a value has been stored.
					isChecked = prefs.getBoolean("google_security_provider", true)
				}
			}

		}
	}

	override fun onDestroyView()
	{
		val activity = this.mainActivity
		val prefs = activity.getPreferences(Context.MODE_PRIVATE)
		val editor = prefs.edit()
		editor.putBoolean("google_security_provider", isGoogleSecurityProvider.isChecked)
		// apply updates the in-memory preferences at once and writes them to disk in the
		// background.
		editor.apply()

		super.onDestroyView()
	}
}
