package jp.co.telrinia.android.printer;

import android.os.Handler;

//* Runnable to do writeData
class RunnableWriteData implements Runnable {

  /**
   * Constructor
   *
   * @param printer Printer
   * @param sendData Data to send
   * @param receiveLength Receipt data size to wait for
   * @param receiveTerminationData Data that ends the reception
   * @param onWriteDataListener Write data end listener
   */
  public RunnableWriteData(Printer printer,
                           byte[] sendData,
                           int receiveLength,
                           byte[] receiveTerminationData,
                           OnWriteDataListener onWriteDataListener) {
    mPrinter = printer;
    mSendData = sendData;
    mReceiveLength = receiveLength;
    mReceiveTerminationData = receiveTerminationData;
    mOnWriteDataListener = onWriteDataListener;
    // The no-argument Handler binds to the Looper of the thread that builds this object. That
    // thread must have a Looper, and listener callbacks run there rather than on the thread that
    // executes run().
    mHandler = new Handler();
    mReceivedData = null;
    mException = null;
  }

  /**
   * Perform write processing
   */
  @Override
  public void run() {
    // Both results are reset so that a reused instance never reports data or an exception left
    // over from an earlier run.
    mReceivedData = null;
    mException = null;
    try {
      mReceivedData = mPrinter.writeData(
          mSendData, mReceiveLength, mReceiveTerminationData);
    }
    catch (Exception exception) {
      exception.printStackTrace();
      mException = exception;
    }
    // Each run posts exactly one callback, success or exception. Nothing is posted when no
    // listener is set.
    if (mException == null) {
      onWriteData();
    }
    else {
      onException();
    }
  }

  /**
   * Posting onWriteData to Handler
   */
  private void onWriteData() {
    if (mOnWriteDataListener != null) {
      Runnable runnable = new Runnable() {
        @Override
        public void run() {
          mOnWriteDataListener.onWriteData(mReceivedData);
        }
      };
      mHandler.post(runnable);
    }
  }

  /**
   * Posting onException to Handler
   */
  private void onException() {
    if (mOnWriteDataListener != null) {
      Runnable runnable = new Runnable() {
        @Override
        public void run() {
          mOnWriteDataListener.onException(mException);
        }
      };
      mHandler.post(runnable);
    }
  }

  private Printer mPrinter;
  private byte[] mSendData;
  private int mReceiveLength;
  private byte[] mReceiveTerminationData;
  private byte[] mReceivedData;
  private OnWriteDataListener mOnWriteDataListener;
  private Handler mHandler;
  private Exception mException;
}
