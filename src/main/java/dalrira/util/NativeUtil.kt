package dalrira.util

import android.content.Context
import androidx.annotation.Keep
import java.io.IOException

@Keep
object NativeUtil {
    /**
     * The whole content of the app asset at [path], or null when it can't be read; [error] then
     * holds the reason.
     */
    @JvmStatic
    @Keep
    fun getAssetData(context: Context, path: String, error: RRef<String>): ByteArray? {
        return try {
            context.assets.open(path).use { it.readBytes() }
        } catch (e: IOException) {
            error.value = e.toString()
            null
        }
    }
}
