package jp.co.galmemex.bizsd.ui.sidemenu.fragments

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.widget.Toast

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import java.util.concurrent.Callable

import jp.co.galmemex.bizsd.interop.BIZExecuteEngineContainerInterop
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.category
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.onClick
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.preference
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.screen
import jp.co.galmemex.bizsd.util.ProductFlavor
import jp.co.galmemex.bizsd.v1.R

/**
 * Side-menu page listing app, engine, license, system, Play services and display information, with
 * a back entry to the root menu.
 */
class VersionInfoMenuFragment : AbstractSideMenuFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        screen {
            // These values are read once when the screen is built. The summaries are not refreshed
            // while the menu stays open.
            val packageVersion = BIZExecuteEngineContainerInterop.packageVersionName
            val ceVersion = BIZExecuteEngineContainerInterop.crsEngineVersionName
            val ceApiVersion = BIZExecuteEngineContainerInterop.crsApiVersion
            val appVersionCode = BIZExecuteEngineContainerInterop.packageVersionCode
            val deviceID = mainActivity.execContainer.ctx.deviceID

            category(getString(R.string.menu_menu)) {
                preference(getString(R.string.menu_back)) {
                    onClick { drawerController.switchToRootMenu() }
                }
            }

            category(getString(R.string.menu_version)) {
                preference(getString(R.string.app_name_full)) {
                    summary = packageVersion
                }
                preference("CRS Engine") {
                    summary = ceVersion
                }
                preference("API Version") {
                    summary = ceApiVersion.toString()
                }
                preference("Private Version") {
                    summary = appVersionCode.toString()
                }
                preference("Data Model") {
                    val datamodel = when {
                        // The first match wins. A device that lists both 64-bit and 32-bit ABIs
                        // therefore shows "64bit". Checking 32-bit first would mislabel it.
                        Build.SUPPORTED_64_BIT_ABIS.isNotEmpty() -> "64bit"
                        Build.SUPPORTED_32_BIT_ABIS.isNotEmpty() -> "32bit"
                        else -> "(unknown)"
                    }
                    summary = datamodel
                }
                preference("Application ID") {
                    summary = context.packageName
                }
            }

            category(getString(R.string.menu_license)) {
                preference(getString(R.string.app_name_full)) {
                    // checkNotNull makes any flavor other than SD or HT fail with
                    // IllegalStateException while this screen is built, before anything is tapped.
                    // Each supported flavor needs its own license text file under OSS_License.
                    val textReaderFactory: Callable<*> = checkNotNull(when (ProductFlavor.type) {
                        ProductFlavor.Type.SD -> createLicenseTextReaderFromResource(context,
                            "OSS_License/LICENSE_BIZSD.txt")
                        ProductFlavor.Type.HT -> createLicenseTextReaderFromResource(context,
                            "OSS_License/LICENSE_BIZHT.txt")
                        else -> null
                    })
                    onClick { showEULAText(this, textReaderFactory) }
                }
                preference(getString(R.string.menu_privacy_policy)) {
                    val url = getString(R.string.privacy_policy_url)
                    onClick {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                    }
                }
                preference(getString(R.string.menu_library_list)) {
                    onClick { drawerController.switchToExternalLibrariesMenu() }
                }
            }

            category(getString(R.string.menu_systeminfo)) {
                preference("Android Version") {
                    summary = Build.VERSION.RELEASE
                }
                preference("API Level") {
                    summary = Build.VERSION.SDK_INT.toString()
                }
                preference("Platform") {
                    // The secondary ABI is appended in parentheses only when it is non-null and
                    // non-empty, for example "arm64-v8a(armeabi)". Otherwise the row shows CPU_ABI
                    // alone.
                    summary = Build.CPU_ABI + (when { (Build.CPU_ABI2 != null && Build.CPU_ABI2.length > 0) -> "(" + Build.CPU_ABI2 + ")"; else -> "" })
                }
                preference("Hardware Concurrency") {
                    summary = BIZExecuteEngineContainerInterop.hardwareConcurrency.toString()
                }
                preference("Product Name") {
                    summary = Build.PRODUCT
                }
                preference("Model Name") {
                    summary = Build.MODEL
                }
                preference("Build ID") {
                    summary = Build.ID
                }
                preference("Device ID") {
                    // The row exists in every build but is shown only when isDevelopersBuild is
                    // true. Tapping it shows the ID in a toast.
                    isVisible = isDevelopersBuild
                    summary = deviceID
                    onClick {
                        Toast.makeText(context, deviceID, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            category(getString(R.string.menu_externalinfo)) {
                preference("Google Play Service") {
                    // Any status not listed here still shows its raw integer code, so new or rare
                    // results stay visible.
                    summary = when (val gpsResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)) {
                        ConnectionResult.SUCCESS -> getString(R.string.menu_enabled)
                        ConnectionResult.SERVICE_MISSING -> "Error : Missing"
                        ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> "Error : Old"
                        ConnectionResult.SERVICE_DISABLED -> "Error : Disabled"
                        ConnectionResult.SERVICE_INVALID -> "Error : Invalid"
                        ConnectionResult.SERVICE_UPDATING -> "Error : Updating"
                        else -> "Error : Unknown status '$gpsResult')"
                    }
                }
            }

            category(getString(R.string.menu_displayinfo)) {
                val metrics = DisplayMetrics()
                // getRealMetrics gives the full display size without subtracting system bars. It
                // is read once, so every display row shows this single snapshot until the screen
                // is rebuilt.
                requireActivity().windowManager.defaultDisplay.getRealMetrics(metrics)

                preference("Density") {
                    summary = metrics.density.toString()
                }
                preference( "Density DPI") {
                    val densityANSIName = when (metrics.densityDpi) {
                        DisplayMetrics.DENSITY_LOW -> "Low"
                        DisplayMetrics.DENSITY_MEDIUM -> "Medium"
                        DisplayMetrics.DENSITY_HIGH -> "High"
                        DisplayMetrics.DENSITY_XHIGH -> "Ex-High"
                        DisplayMetrics.DENSITY_XXHIGH -> "Ex-Ex-High"
                        DisplayMetrics.DENSITY_XXXHIGH-> "Ex-Ex-Ex-High"
                        else -> "Unnamed"
                    }
                    // Only the exact bucket values get a name. For example, 480 shows
                    // "480(Ex-Ex-High)", while an in-between value such as 420 shows
                    // "420(Unnamed)".
                    summary = metrics.densityDpi.toString() + "(" + densityANSIName + ")"
                }
                preference("Scaled Density") {
                    summary = metrics.scaledDensity.toString()
                }
                preference("Display Pixels") {
                    summary = metrics.widthPixels.toString() + " x " + metrics.heightPixels
                }
                preference("Display DPIs") {
                    summary = metrics.xdpi.toString() + " x " + metrics.ydpi
                }
            }
        }
    }
}
