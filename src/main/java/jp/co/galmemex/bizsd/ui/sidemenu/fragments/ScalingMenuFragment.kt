/*
 * Builds the side-menu page for display scaling: a back entry, an override switch, horizontal,
 * vertical and font scale inputs, a reset entry and, in the SD flavor, a form-fit tool. The switch
 * is read from the shell while the screen is built, and the three inputs are filled from the shell
 * by reloadScaleRatio once they exist. Edits stay in the preferences until onDestroyView copies
 * all four values back to the shell and saves its config.
 */
package jp.co.galmemex.bizsd.ui.sidemenu.fragments

import android.os.Bundle
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.SideMenuNumberInputPreference
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.SideMenuSwitchPreference
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.category
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.numberInput
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.onClick
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.preference
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.screen
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.switch
import jp.co.galmemex.bizsd.util.ProductFlavor
import jp.co.galmemex.bizsd.v1.R

class ScalingMenuFragment : AbstractSideMenuFragment()
{
	private lateinit var isScaleOverrideProfile: SideMenuSwitchPreference
	private lateinit var horizontalScalePreference: SideMenuNumberInputPreference
	private lateinit var verticalScalePreference: SideMenuNumberInputPreference
	private lateinit var fontScalePreference: SideMenuNumberInputPreference

	override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?)
	{
		screen {
			val shell = this@ScalingMenuFragment.execContainer.shell

			// メニュー戻り
			category(getString(R.string.menu_menu)) {
				preference(getString(R.string.menu_back)) {
					onClick {
						this@ScalingMenuFragment.drawerController.switchToRootMenu()
						return@onClick
					}
				}
			}

			// 描画
			category(getString(R.string.menu_scaling_settings)) {
				switch(getString(R.string.menu_scaling_override)) {
					// Kept in a field so onDestroyView can read the switch's final state.
					this@ScalingMenuFragment.isScaleOverrideProfile = this
					isChecked = shell.isEnableGlobalScaleFromSettings()
				}

				numberInput(getString(R.string.menu_horz_scale)) {
					this@ScalingMenuFragment.horizontalScalePreference = this
					// Two integer and two decimal digits are enough for the largest clamped value,
					// 10.00.
					format = "%2.2f"
					maxIntegerLength = 2
					maxDecimalLength = 2
					normalizer = ::scaleNormalizer
				}

				numberInput(getString(R.string.menu_vert_scale)) {
					this@ScalingMenuFragment.verticalScalePreference = this
					format = "%2.2f"
					maxIntegerLength = 2
					maxDecimalLength = 2
					normalizer = ::scaleNormalizer
				}

				numberInput(getString(R.string.menu_font_scale)) {
					this@ScalingMenuFragment.fontScalePreference = this
					format = "%2.2f"
					maxIntegerLength = 2
					maxDecimalLength = 2
					normalizer = ::scaleNormalizer
				}

				preference(getString(R.string.menu_zoom_reset)) {
					onClick {
						// Only the inputs change here; the shell receives 1.0 when onDestroyView
						// writes them back.
						this@ScalingMenuFragment.horizontalScalePreference.value = 1.0
						this@ScalingMenuFragment.verticalScalePreference.value = 1.0
						this@ScalingMenuFragment.fontScalePreference.value = 1.0
					}
				}

				if(ProductFlavor.isSD) {
					// this@screen attaches the tools category to the screen itself, not inside the
					// scaling category.
					this@screen.category(getString(R.string.menu_tools)) {
						preference(getString(R.string.menu_form_fit)) {
							onClick {
								shell.fitToForm()
								// Refills the inputs from the shell after fitToForm, so the values
								// shown are the shell's current ones and the older ones are not
								// written back by onDestroyView.
								this@ScalingMenuFragment.reloadScaleRatio()
							}
						}
					}
				}
			}

			// Must run after the three numberInput blocks have assigned their lateinit fields, or
			// reading them throws.
			reloadScaleRatio()
		}
	}

	private fun reloadScaleRatio()
	{
		val shell = this.execContainer.shell
		horizontalScalePreference.value = shell.getOverriddenGlobalScaleRatioHorizontal()
		verticalScalePreference.value = shell.getOverriddenGlobalScaleRatioVertical()
		fontScalePreference.value = shell.getOverriddenGlobalScaleRatioFont()
	}

	override fun onDestroyView()
	{
		val shell = this.execContainer.shell
		// All four values go to the shell before saveConfig persists them.
		shell.setEnableGlobalScaleFromSettings(isScaleOverrideProfile.isChecked)
		shell.setOverriddenGlobalScaleRatioHorizontal(horizontalScalePreference.value)
		shell.setOverriddenGlobalScaleRatioVertical(verticalScalePreference.value)
		shell.setOverriddenGlobalScaleRatioFont(fontScalePreference.value)
		shell.saveConfig()

		super.onDestroyView()
	}
}

/**
 * Clamps a typed scale into 0.1..10.0, except that zero or negative input resets to 1.0: -2 gives
 * 1.0, 0.05 gives 0.1, 12 gives 10.0, and 1.5 stays 1.5.
 */
private fun scaleNormalizer(v: Double): Double = when {
	v <= 0 -> 1.0
	v < 0.1 -> 0.1
	v > 10.0 -> 10.0
	else -> v
}
