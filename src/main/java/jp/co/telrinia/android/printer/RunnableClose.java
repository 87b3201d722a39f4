/*
 * Closes the printer on the thread running run() and then posts onClose to the constructing
 * thread's Looper, whether or not close() threw.
 */
package jp.co.telrinia.android.printer;

import android.os.Handler;

/**
 * 切断ランナブル(非同期実行用)
 */
class RunnableClose implements Runnable {

    /** プリンターオブジェクト */
    private Printer mPrinter;
    /** 切断コールバックリスナー */
    private OnCloseListener mOnCloseListener;
    /** コールバック用ハンドラ */
    private Handler mHandler;
    
    /**
     * コンストラクタ
     * @param printer プリンターオブジェクト
     * @param onCloseListener 切断コールバックリスナー
     */
    public RunnableClose(Printer printer, OnCloseListener onCloseListener) {
        mPrinter = printer;
        mOnCloseListener = onCloseListener;
        // Captures the constructing thread's Looper; the listener callback runs there.
        mHandler = new Handler();
    }
    
    /**
     * ランナブルメソッド
     */
    @Override
    public void run() {
        // 切断
        try {
            // A failed close is only printed, so the listener gets onClose and never an exception.
            mPrinter.close();
        } catch (Exception e) {
            e.printStackTrace();
            // 例外が発生してもエラーは返さない。
        }
        
        // コールバック呼び出し
        onClose();
    }

    /**
     * 切断コールバック
     */
    private void onClose() {
        if (mOnCloseListener != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() { mOnCloseListener.onClose(); }
            };
            mHandler.post(runnable);
        }
    }
    
}
