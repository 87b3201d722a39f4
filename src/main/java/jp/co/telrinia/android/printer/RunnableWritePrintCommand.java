/*
 * Runs a printer's writePrintCommand once and reports the outcome to an optional listener. run
 * catches any exception thrown by the write and stores it in mException, then posts either the
 * success callback or onException through a Handler. The listener is therefore never called
 * directly on the thread that executes run, but on the thread that built this object.
 */
package jp.co.telrinia.android.printer;

import android.os.Handler;

//* Runnable to do writePrintCommand
class RunnableWritePrintCommand implements Runnable {

  /**
   * Constructor
   *
   * @param printer Printer
   * @param command Data to send
   * @param tcCharacter TC character flag passed to writePrintCommand
   * @param onWritePrintCommandListener Write data end listener
   */
  public RunnableWritePrintCommand(Printer printer,
                                   byte[] command,
                                   boolean tcCharacter,
                                   OnWritePrintCommandListener onWritePrintCommandListener) {
    mPrinter = printer;
    mCommand = command;
    mTcCharacter = tcCharacter;
    mOnWritePrintCommandListener = onWritePrintCommandListener;
    // The no-argument Handler binds to the constructing thread's Looper, so the constructor must
    // run on a thread that has one.
    mHandler = new Handler();
    mException = null;
  }

  /**
   * Perform write processing
   */
  @Override
  public void run() {
    // Cleared so that rerunning the same instance does not report an earlier failure.
    mException = null;
    try {
      mPrinter.writePrintCommand(mCommand, mTcCharacter);
    }
    catch (Exception exception) {
      exception.printStackTrace();
      mException = exception;
    }
    if (mException == null) {
      onWritePrintCommand();
    }
    else {
      onException();
    }
  }

  /**
   * Posting onWritePrintCommand to Handler
   */
  private void onWritePrintCommand() {
    // With no listener, both success and any caught exception go unreported.
    if (mOnWritePrintCommandListener != null) {
      Runnable runnable = new Runnable() {
        @Override
        public void run() {
          mOnWritePrintCommandListener.onWritePrintCommand();
        }
      };
      mHandler.post(runnable);
    }
  }

  /**
   * Posting onException to Handler
   */
  private void onException() {
    if (mOnWritePrintCommandListener != null) {
      Runnable runnable = new Runnable() {
        @Override
        public void run() {
          mOnWritePrintCommandListener.onException(mException);
        }
      };
      mHandler.post(runnable);
    }
  }

  private Printer mPrinter;
  private byte[] mCommand;
  private boolean mTcCharacter;
  private OnWritePrintCommandListener mOnWritePrintCommandListener;
  private Handler mHandler;
  private Exception mException;
}
