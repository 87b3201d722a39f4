/*
 * Hands the bitmap from a one-shot camera preview, possibly null, to an optional native functor as
 * its only argument; without a functor the bitmap is ignored, and resetFunctor disposes the
 * functor.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import android.graphics.Bitmap

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.widget.BIZCameraView

class BIZCameraView_OnOneShotPreviewCallback(
        private val mOnOneShotPreviewFunctor: NativeFunctor?
) : BIZCameraView.OnOneShotPreviewCallback, IFunctorResettable {
    override fun resetFunctor() {
        mOnOneShotPreviewFunctor?.dispose()
    }

    override fun onOneShotPreview(bmp: Bitmap?) {
        val functor = mOnOneShotPreviewFunctor ?: return
        functor.invoke(arrayOf<Any?>(bmp))
    }
}
