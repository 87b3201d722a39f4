package jp.co.galmemex.bizsd.interop

import android.content.Context

/**
 * The engine's bookmarks, read without an engine container (the shortcut activity has none).
 */
class BIZBookmarkManagerInterop(val context: Context) {
    external fun load(): List<BIZBookmarkItemInterop>
}
