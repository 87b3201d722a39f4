/*
 * Lists third-party license entries as clickable rows under a back row that returns to the version
 * info menu. A fixed set of names paired with asset paths is combined with entries read by
 * `parseThirdPartyLicenseMetadata`. Each name is paired with a `Callable<String>` built by a
 * helper. The list is sorted case-insensitively, and each row hands its callable to
 * `showLicenseText` when clicked.
 */
package jp.co.galmemex.bizsd.ui.sidemenu.fragments

import android.os.Bundle
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.category
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.onClick
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.preference
import jp.co.galmemex.bizsd.ui.sidemenu.preferences.screen
import jp.co.galmemex.bizsd.v1.R
import java.util.concurrent.Callable

class ExternalLibrariesMenuFragment : AbstractSideMenuFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        screen {
            // [戻る]
            category(getString(R.string.menu_menu)) {
                preference(getString(R.string.menu_back)) {
                    onClick {
                        // Back leads to the version info menu rather than the root menu, since
                        // this screen is reached from there.
                        drawerController.switchToVersionInfoMenu()
                    }
                }
            }

            category(getString(R.string.menu_library_list)) {
                // Each pair holds the row title and the callable that `showLicenseText` receives
                // for that row.
                val libraries = mutableListOf<Pair<String, Callable<String>>>()

                libraries.add("Android 4.2.2 Source Code" to createLicenseTextReaderFromResource(context, "OSS_License/LICENSE_ANDROID_SOURCE.txt"))
                libraries.add("Expat" to createLicenseTextReaderFromResource(context, "OSS_License/LICENSE_EXPAT.txt"))
                libraries.add("iconv" to createLicenseTextReaderFromResource(context, "OSS_License/LICENSE_ICONV.txt"))
                libraries.add("picojson" to createLicenseTextReaderFromResource(context, "OSS_License/LICENSE_PICOJSON.txt"))
                libraries.add("SQLite3MultipleCiphers" to createLicenseTextReaderFromResource(context, "OSS_License/LICENSE_SQLite3MultipleCiphers.txt"))
                libraries.add("SQLiteCpp" to createLicenseTextReaderFromResource(context, "OSS_License/LICENSE_SQLiteCpp.txt"))
                libraries.add("Skia" to createLicenseTextReaderFromResource(context, "OSS_License/LICENSE_skia.txt"))
                libraries.add("LibTIFF" to createLicenseTextReaderFromResource(context, "OSS_License/LICENSE_libtiff.txt"))
                libraries.add("ftplibpp" to createLicenseTextReaderFromResource(context, "OSS_License/LICENSE_ftplibpp.txt"))
                libraries.add("PDF.js" to createLicenseTextReaderFromResource(context, "OSS_License/LICENSE_pdfjs.txt"))
                libraries.add("spdlog" to createLicenseTextReaderFromResource(context, "OSS_License/LICENSE_spdlog.txt"))
                libraries.add("libarchive" to createLicenseTextReaderFromResource(context, "OSS_License/LICENSE_libarchive.txt"))

                // 共通
                libraries.add("PAL" to createLicenseTextReaderFromResource(context, "OSS_License/LICENSE_PAL.txt"))

                // Metadata entries are appended after the fixed ones; each pair's second value is
                // passed to the metadata reader helper.
                parseThirdPartyLicenseMetadata(context).forEach {
                    libraries.add(it.first to createLicenseTextReaderFromMetadata(context, it.second))
                }

                // Sorting ignores case, so "libarchive" sorts between "iconv" and "LibTIFF". The
                // sort is stable, so duplicate names keep their insertion order.
                libraries.sortWith { a, b -> String.CASE_INSENSITIVE_ORDER.compare(a.first, b.first) }

                libraries.forEach { (name, callable) ->
                    preference(name) {
                        onClick {
                            // `this` is passed as the first argument along with the row's own
                            // callable, which was captured when the loop ran.
                            showLicenseText(this, callable)
                        }
                    }
                }
            }
        }
    }
}
