/*
 * Publishes a single dynamic launcher shortcut with a fixed id that opens
 * ShortcutActivityForShortcutManagerCompat. It first checks whether a dynamic shortcut with that
 * id already exists, then either adds it or updates it in place, so repeated calls register no
 * duplicates.
 */
package jp.co.galmemex.bizsd.util

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import jp.co.galmemex.bizsd.ShortcutActivityForShortcutManagerCompat
import jp.co.galmemex.bizsd.v1.R

object ShortcutUtil {

    private const val SHORTCUT_MENU_ID : String = "biz_shortcut"

    /**
     * ショートカットメニュー作成
     *
     * @param applicationContext Context
     */
    fun createDynamicMenu(applicationContext: Context) {
        // Nothing happens at API 24 or lower. The shortcut is also only built on API 26+ when
        // pinned shortcuts are supported; otherwise both lists stay empty and no call is made.
        if (Build.VERSION.SDK_INT > 24) {
            /* 動的メニュー作成・編集 */
            var editFlag = false
            val dynamicShortcuts = ShortcutManagerCompat.getShortcuts(applicationContext, ShortcutManagerCompat.FLAG_MATCH_DYNAMIC)
            for (i in dynamicShortcuts.indices) {
                // editFlag is set if any existing dynamic shortcut carries the same id.
                if (SHORTCUT_MENU_ID == dynamicShortcuts[i].id){
                    editFlag = true
                }
            }

            val addList = ArrayList<ShortcutInfoCompat>()
            val editList = ArrayList<ShortcutInfoCompat>()

            /* Android8.0(API 26)以降 */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ShortcutManagerCompat.isRequestPinShortcutSupported(applicationContext)) {
                // The intent explicitly targets the shortcut activity by class, with ACTION_VIEW
                // and the default category.
                val intent = Intent(Intent.ACTION_VIEW)
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.setClass(applicationContext, ShortcutActivityForShortcutManagerCompat::class.java)

                val builder = ShortcutInfoCompat.Builder(applicationContext, SHORTCUT_MENU_ID)
                builder.setShortLabel(applicationContext.getString(R.string.SHORTCUT_MENU_SHORT_LABEL))
                builder.setLongLabel(applicationContext.getString(R.string.SHORTCUT_MENU_LONG_LABEL))
                builder.setIntent(intent)
                builder.setIcon(IconCompat.createWithResource(applicationContext, R.mipmap.ic_launcher))

                val scInfo = builder.build()
                // リスト登録
                if (!editFlag) {
                    addList.add(scInfo)
                } else {
                    editList.add(scInfo)
                }
            }
            // Exactly one of the two lists holds the shortcut, so only one of add or update runs
            // per call.
            if (addList.isNotEmpty()) {
                ShortcutManagerCompat.addDynamicShortcuts(applicationContext, addList)
            }

            if (editList.isNotEmpty()) {
                // ショートカットが登録済みの場合、ショートカットの上書き処理
                ShortcutManagerCompat.updateShortcuts(applicationContext, editList)
            }
        }
    }

}
