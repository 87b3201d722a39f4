/*
 * Launches another activity from a parameter map and returns its result code and extras as a JSON
 * string, exposed as the single function "startActivityForResult". invoke looks the name up and
 * runs a handler that blocks on a suspending helper. That helper builds the Intent, stores a
 * resume callback in the shared callbackMap under a new request code, and then starts the
 * activity. The hosting activity must forward its onActivityResult to the companion's
 * onActivityResult, which removes that callback and resumes the waiting coroutine.
 */
package jp.co.galmemex.bizsd.ffi

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.coroutines.resume
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class ReverseInvokeExternalFunctionGroup(
    private val activity: ComponentActivity
) : ExternalServiceConnection.FunctionGroup {
    // RequestCodeを生成するクラス
    object RequestCodeGenerator {
        private const val MIN_CODE = MIN_INTENT_REQUEST_CODE_REVERSEINVOKE   // 開始値
        private const val MAX_CODE = MAX_INTENT_REQUEST_CODE_REVERSEINVOKE   // 最大値（最大値 + 1 で最小値に戻る）
        private val nextCodeLock = ReentrantLock() // 排他ロック(同時に複数の要求に対応するため）
        private var nextCode = MIN_CODE

        /**
         * Reads and advances the counter while holding the lock, so concurrent callers never
         * receive the same code at the same moment. For example, after 19999 is returned the next
         * call yields 10001, so codes repeat every 9999 calls.
         */
        fun generate(): Int {
            nextCodeLock.lock() // ロック
            try {
                val code = nextCode
                nextCode += 1
                if (nextCode > MAX_CODE) {
                    nextCode = MIN_CODE // 最大値に達したらループ
                }
                return code
            } finally {
                nextCodeLock.unlock() //ロック解除
            }
        }
    }

    /**
     * Each entry maps a function name to a handler that takes the caller's context and params;
     * this handler ignores the context.
     */
    private val functions: Map<String, (context: Context, args: Map<String, Any?>) -> Any?> = mapOf(
        "startActivityForResult" to { _, params ->
            val result = runCatching {
                // 必要な処理を実行
                runBlocking { startActivityForResultInternal(params) }
            }.onFailure { exception ->
                // 例外が発生した場合の処理
                // 例外を上位に再スロー
                throw IllegalArgumentException("startActivityForResult failed", exception)
            }

            // 返り値が成功の場合
            val successResult = result.getOrThrow() //ActivityResult

            // ActivityResultオブジェクトから、resultCodeとdata(Bundle型)を抽出
            val resultCode = successResult.resultCode

            //JSONに変換
            val bundle = successResult.data?.extras
            // resultCodeとBundleの内容を組み合わせて、JsonObjectを作成
            val jsonObject = buildJsonObject {
                // An extra that is itself named "resultCode" is put after this line and replaces
                // this value in the object.
                put("resultCode", JsonPrimitive(resultCode))
                bundle?.let {
                    for (key in it.keySet()) {
                        val value = it.get(key)
                        // Every extra is stringified, so numbers and booleans arrive as JSON
                        // strings and a null extra becomes the text "null".
                        put(key, JsonPrimitive(value.toString()))
                    }
                }
            }

            //JsonObjectを文字列に変換
            jsonObject.toString()
        },

        // ここに追加の関数を定義できます
    )

    // startActivityForResult関数の内部処理を行うメソッド
    suspend fun startActivityForResultInternal(intentData: Map<String, Any?>): ActivityResult = suspendCancellableCoroutine { continuation ->
        val packageName = intentData["packageName"] as? String
        val className = intentData["className"] as? String
        if (packageName != null && className != null) {
            val intent = Intent().setClassName(packageName, className)

            // Targets inside this same app must resolve to an exported activity; targets in other
            // packages are not checked here. The throw escapes the suspending call to its caller.
            if (packageName == activity.packageName) {
                val info = activity.packageManager.resolveActivity(intent, 0)?.activityInfo
                if (info == null || !info.exported) {
                    throw IllegalArgumentException("Target activity is not exported: $packageName/$className")
                }
            }

            (intentData["action"] as? String)?.let { intent.action = it }

            // Only keys starting with "extra_" become extras, with the prefix stripped; for
            // example "extra_userId" mapped to 42 becomes the Int extra "userId". The branch order
            // matters: boxed primitives and String are also Serializable, so they must be matched
            // before the Parcelable and Serializable cases.
            intentData.filterKeys { it.startsWith("extra_") }.forEach { (key, value) ->
                val extraKey = key.removePrefix("extra_")
                Log.d("BBAI", "IntentBuilder putExtra: ${extraKey} = ${value?.javaClass?.name}")
                when (value) {
                    is String -> intent.putExtra(extraKey, value)
                    is Int -> intent.putExtra(extraKey, value)
                    is Boolean -> intent.putExtra(extraKey, value)
                    is Byte -> intent.putExtra(extraKey, value)
                    is Char -> intent.putExtra(extraKey, value)
                    is Short -> intent.putExtra(extraKey, value)
                    is Float -> intent.putExtra(extraKey, value)
                    is Long -> intent.putExtra(extraKey, value)
                    is Double -> intent.putExtra(extraKey, value)
                    is CharSequence -> intent.putExtra(extraKey, value)
                    is Parcelable -> intent.putExtra(extraKey, value)
                    is Serializable -> intent.putExtra(extraKey, value)
                    else -> throw IllegalArgumentException("Unsupported extra type for key: $key")
                }
            }

            val requestCode = RequestCodeGenerator.generate()
            // The callback is registered before the launch so that a result can never arrive for
            // an unknown code. The isActive check skips resuming a coroutine that has already been
            // cancelled.
            callbackMap[requestCode] = { result ->
                // continuation が既に終了していないかをチェックしてから resume を実行
                if (continuation.isActive) {
                    continuation.resume(result)
                }
            }

            // キャンセル時に呼ばれるコールバック
            continuation.invokeOnCancellation {
                Log.d("BBAI", "Coroutine was cancelled. Removing callback for requestCode = $requestCode")
                // Removing the entry on cancellation keeps a later result for this code from being
                // delivered and stops entries from piling up.
                callbackMap.remove(requestCode)
            }

            try {
                activity.startActivityForResult(intent, requestCode)
            } catch (e: Exception) {
                // If the launch throws, no result will ever come, so the callback is dropped
                // before the exception is rethrown.
                callbackMap.remove(requestCode)
                throw e
            }
        } else {
            // packageName または className が null の場合の処理
            throw IllegalArgumentException("packageName and className must be provided")
        }
    }


    override fun availableFunctions(): Set<String> {
        return functions.keys
    }

    /**
     * An unknown function name returns null instead of throwing.
     */
    override fun invoke(context: Context, functionName: String, params: Map<String, Any?>): Any? {
        return functions[functionName]?.invoke(context, params)
    }

    companion object {
        /**
         * Shared by all instances and keyed by request code. Each entry is removed by a delivered
         * result, by cancellation or by a failed launch.
         */
        internal val callbackMap: MutableMap<Int, (ActivityResult) -> Unit> = ConcurrentHashMap()
        // 呼び出し元アクティビティのonActivityResult関数内にて本関数を実行すること！
        // また、取得後はintent(=data)の内容をonActivityResult関数に渡すようにすること
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // Removing before invoking lets a callback run at most once; request codes that are
            // not in the map are ignored.
            callbackMap.remove(requestCode)?.invoke(ActivityResult(resultCode, data))
        }
        /**
         * Inclusive bounds of the range that RequestCodeGenerator cycles through.
         */
        const val MIN_INTENT_REQUEST_CODE_REVERSEINVOKE = 10001
        const val MAX_INTENT_REQUEST_CODE_REVERSEINVOKE = 19999
    }
}
