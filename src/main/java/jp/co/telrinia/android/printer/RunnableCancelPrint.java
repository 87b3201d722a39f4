/*
 * Runs Printer.cancelPrint() on whatever thread executes run() and reports the result to the
 * listener on the thread that created the object. Any exception is stored in mException and
 * decides which single callback is posted through mHandler.
 */
package jp.co.telrinia.android.printer;

import android.os.Handler;

/**
 * 印刷キャンセルランナブル(非同期実行用)
 */
class RunnableCancelPrint implements Runnable {

    /** プリンターオブジェクト */
    private Printer mPrinter;
    /** 印刷キャンセルコールバックリスナー */
    private OnCancelPrintListener mOnCancelPrintListener;
    /** コールバック用ハンドラ */
    private Handler mHandler;
    /** 例外 */
    private Exception mException; 
    
    /**
     * コンストラクタ
     * @param printer プリンターオブジェクト
     * @param onCancelPrintListener 印刷キャンセルコールバックリスナー
     */
    public RunnableCancelPrint(Printer printer, OnCancelPrintListener onCancelPrintListener) {
        mPrinter = printer;
        mOnCancelPrintListener = onCancelPrintListener;
        // Handler() binds to the constructing thread's Looper, so construction needs a thread that
        // has one, and the callbacks run there.
        mHandler = new Handler();
        mException = null;
    }
    
    /**
     * ランナブルメソッド
     */
    @Override
    public void run() {
        // 印刷キャンセル
        mException = null;
        try {
            mPrinter.cancelPrint();
        } catch (Exception e) {
            e.printStackTrace();
            mException = e;
        }

        // コールバック呼び出し
        if (mException == null) {
            onCancelPrint();
        } else {
            onException();
        }
    }

    /**
     * 印刷キャンセルコールバック
     */
    private void onCancelPrint() {
        if (mOnCancelPrintListener != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() { mOnCancelPrintListener.onCancelPrint(); }
            };
            // Posting keeps the listener off the worker thread; with a null listener the cancel
            // still happens but no one is told.
            mHandler.post(runnable);
        }
    }

    /**
     * 例外発生コールバック
     */
    private void onException() {
        if (mOnCancelPrintListener != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() { mOnCancelPrintListener.onException(mException); }
            };
            mHandler.post(runnable);
        }
    }
    
}
