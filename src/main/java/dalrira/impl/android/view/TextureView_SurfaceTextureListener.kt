/*
 * Adapts up to four optional native functors to a texture view's surface texture listener,
 * forwarding the surface texture and, where given, its width and height. A callback without a
 * functor does nothing, and resetFunctor disposes only the functors that were supplied.
 */
package dalrira.impl.android.view

import android.graphics.SurfaceTexture
import android.view.TextureView

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

internal class TextureView_SurfaceTextureListener(private val mOnSurfaceTextureAvailableFunctor: NativeFunctor?, private val mOnSurfaceTextureSizeChangedFunctor: NativeFunctor?, private val mOnSurfaceTextureDestroyedFunctor: NativeFunctor?, private val mOnSurfaceTextureUpdatedFunctor: NativeFunctor?) : TextureView.SurfaceTextureListener, IFunctorResettable {
    override fun resetFunctor() {
        mOnSurfaceTextureAvailableFunctor?.dispose()
        mOnSurfaceTextureSizeChangedFunctor?.dispose()
        mOnSurfaceTextureDestroyedFunctor?.dispose()
        mOnSurfaceTextureUpdatedFunctor?.dispose()
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        if(mOnSurfaceTextureAvailableFunctor === null) return
        mOnSurfaceTextureAvailableFunctor.invoke(surface, width, height)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        if(mOnSurfaceTextureSizeChangedFunctor === null) return
        mOnSurfaceTextureSizeChangedFunctor.invoke(surface, width, height)
    }

    /**
     * The Boolean returned here tells the TextureView whether it should release the SurfaceTexture
     * itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Returning false with no functor leaves releasing the SurfaceTexture to whoever holds it.
        if(mOnSurfaceTextureDestroyedFunctor === null) return false
        // The functor's result must be a Boolean for this cast to succeed.
        return mOnSurfaceTextureDestroyedFunctor.invoke(surface) as Boolean
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        if(mOnSurfaceTextureUpdatedFunctor === null) return
        mOnSurfaceTextureUpdatedFunctor.invoke(surface)
    }
}
