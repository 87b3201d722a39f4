/*
 * Connects the printer on the executing thread inside a Looper created just for that call, and
 * reports success or failure to the listener through a handler bound to the constructing thread.
 * run() prepares a Looper, posts the connect step to it and blocks in Looper.loop() until that
 * step quits the Looper after queuing its callback.
 */
package jp.co.telrinia.android.printer;

import android.os.Handler;
import android.os.Looper;

/**
 * 接続ランナブル(非同期実行用)
 */
class RunnableConnect implements Runnable {

    /** プリンターオブジェクト */
    private Printer mPrinter;
    /** 接続コールバックリスナー */
    private OnConnectListener mOnConnectListener;
    /** コールバック用ハンドラ */
    private Handler mHandler;
    /** 例外 */
    private Exception mException; 
    
    /**
     * コンストラクタ
     * @param printer プリンターオブジェクト
     * @param onConnectListener 接続コールバックリスナー
     */
    public RunnableConnect(Printer printer, OnConnectListener onConnectListener) {
        mPrinter = printer;
        mOnConnectListener = onConnectListener;
        // Bound to the constructing thread; callbacks go there, not to the temporary Looper made
        // in run().
        mHandler = new Handler();
        mException = null;
    }
    
    /**
     * ランナブルメソッド
     */
    @Override
    public void run() {
        // 非同期で行うための準備
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // 接続
                mException = null;
                try {
                    mPrinter.connect();
                } catch (Exception e) {
                    e.printStackTrace();
                    mException = e;
                }

                // コールバック呼び出し
                if (mException == null) {
                    onConnect();
                } else {
                    onException();
                }
                
                // キューを解放
                Looper.myLooper().quit();
            }
        };

        // 実行キューを作成
        Looper.prepare();

        // ランナブル実行
        Handler handler = new Handler();
        // This Handler is created after Looper.prepare(), so the post lands on the new queue and
        // runs once Looper.loop() starts; prepare() throws if the thread already has a Looper, so
        // run() needs a thread without one.
        handler.post(runnable);

        // 実行キューが終了するまで処理が戻らないようにする。
        Looper.loop();
    }

    /**
     * 接続コールバック
     */
    private void onConnect() {
        if (mOnConnectListener != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() { mOnConnectListener.onConnect(); }
            };
            mHandler.post(runnable);
        }
    }

    /**
     * 例外発生コールバック
     */
    private void onException() {
        if (mOnConnectListener != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() { mOnConnectListener.onException(mException); }
            };
            mHandler.post(runnable);
        }
    }
    
}
