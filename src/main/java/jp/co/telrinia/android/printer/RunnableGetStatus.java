/*
 * Fetches a PrinterStatus from the printer on the thread executing run() and hands it, or the
 * exception thrown, to the listener on the constructing thread. run() stores the outcome in
 * mPrinterStatus or mException and posts at most one callback through mHandler, which the
 * constructor binds to its own thread's Looper.
 */
package jp.co.telrinia.android.printer;

import android.os.Handler;

/**
 * ステータス取得ランナブル(非同期実行用)
 */
class RunnableGetStatus implements Runnable {

    /** プリンターオブジェクト */
    private Printer mPrinter;
    /** ステータス取得コールバックリスナー */
    private OnGetStatusListener mOnGetStatusListener;
    /** コールバック用ハンドラ */
    private Handler mHandler;
    /** プリンター状態 */
    private PrinterStatus mPrinterStatus; 
    /** 例外 */
    private Exception mException; 
    
    /**
     * コンストラクタ
     * @param printer プリンターオブジェクト
     * @param onGetStatusListener ステータス取得コールバックリスナー
     */
    public RunnableGetStatus(Printer printer, OnGetStatusListener onGetStatusListener) {
        mPrinter = printer;
        mOnGetStatusListener = onGetStatusListener;
        mHandler = new Handler();
        mPrinterStatus = null;
        mException = null;
    }
    
    /**
     * ランナブルメソッド
     */
    @Override
    public void run() {
        // ステータス取得
        mPrinterStatus = null;
        mException = null;
        // Both fields are cleared first so that a reused instance reports only this call's
        // outcome; the posted callbacks read the fields when they run, not when they are posted.
        try {
            mPrinterStatus = mPrinter.getStatus();
        } catch (Exception e) {
            e.printStackTrace();
            mException = e;
        }

        // コールバック呼び出し
        if (mException == null) {
            onGetStatus();
        } else {
            onException();
        }
    }

    /**
     * ステータス取得コールバック
     */
    private void onGetStatus() {
        if (mOnGetStatusListener != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() { mOnGetStatusListener.onGetStatus(mPrinterStatus); }
            };
            mHandler.post(runnable);
        }
    }

    /**
     * 例外発生コールバック
     */
    private void onException() {
        // With no listener, the status is fetched and then dropped.
        if (mOnGetStatusListener != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() { mOnGetStatusListener.onException(mException); }
            };
            mHandler.post(runnable);
        }
    }
    
}
