/*
 * Runs a Runnable on the main thread. Activities use their own runOnUiThread; other contexts post
 * to the main looper, or run the action inline if already on it.
 */
package jp.co.galmemex.bizsd.util

import android.app.Activity
import android.content.Context
import android.os.Handler

fun Context.runOnUiThread(action: Runnable){
    val ctx = this
    if(ctx is Activity){
        ctx.runOnUiThread(action)
    }else{
        if(Thread.currentThread() != ctx.mainLooper.thread){
            // UIスレッドではない場合
            Handler(mainLooper).post(action)
        }else{
            // UIスレッドの場合
            action.run()
        }
    }
}
