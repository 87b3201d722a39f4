/*
 * Runs NativeFunctor objects sent to the main thread as what-1 messages: each is invoked with
 * true, or with null once dispatching is off, then disposed.
 */
package jp.co.galmemex.bizsd.app

import android.os.Handler
import android.os.Looper
import android.os.Message
import dalrira.NativeFunctor

class MainHandler : Handler(Looper.getMainLooper()) {

    @Volatile
    private var mEnableDispatch = true

    override fun handleMessage(msg: Message) {
        if (msg.what == 1) {
            (msg.obj as? NativeFunctor)?.let {

                it.invoke(if (mEnableDispatch) true else null)
                it.dispose()

            }
        }
    }

    fun setEnableDispatching(bEnabled: Boolean) {
        mEnableDispatch = bEnabled
    }

}
