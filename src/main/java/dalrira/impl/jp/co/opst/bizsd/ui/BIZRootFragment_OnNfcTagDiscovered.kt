/*
 * Implements the NFC-tag-discovered callback by passing the discovered tag, which may be null, to
 * the held functor. resetFunctor() disposes that functor.
 */
package dalrira.impl.jp.co.opst.bizsd.ui

import android.nfc.Tag

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.ui.BIZRootFragment

/**
 * 生成された jp.co.galmemex.bizsd.ui.BIZRootFragment.OnNfcTagDiscovered の実装です。
 *
 * @property   mOnDiscoveredFunctor onDiscovered(tag:android.nfc.Tag) の実装
 */
class BIZRootFragment_OnNfcTagDiscovered(private val mOnDiscoveredFunctor: NativeFunctor?) : BIZRootFragment.OnNfcTagDiscovered, IFunctorResettable
{
    override fun resetFunctor()
    {
        mOnDiscoveredFunctor?.dispose()
    }


    override fun onDiscovered(tag: Tag?)
    {
        // With a null functor, the discovery is ignored.
        mOnDiscoveredFunctor?.invoke(tag)
    }

}
