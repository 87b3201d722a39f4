/*
 * Sends commands to a device over a KDCConnection and blocks the caller until the receive callback
 * delivers a reply or a timeout passes. execCommand and execDownloadCommand set agentState, write
 * the bytes through writeCommandToDevice and wait on cmdCond. Incoming bytes reach
 * onHandleReceivedData, which uses agentState to pick a parser. The parser fills resultBuffer,
 * sets commandResponse and signals cmdCond through handleDisconnection. Command replies end with
 * an ack byte, while download replies are framed by a start byte, a two-byte length and a CRC, so
 * agentState must be set before any write.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import pelvatia.kdc.sdk.KDCConstants.DebugCategory;

class KDCConnectionDownloadV2Agent
        implements KDCConnectionAgent, KDCConnectionObserver.HandleDataListener {
  private static final int RECEIVING_BUFFER_SIZE = 10240;
  /**
   * The ack bytes only count when one of them is the last byte of a received packet; see
   * onCommandDataReceived.
   */
  private static final byte ACK_SUCCESSFUL_BYTE = 0x40;
  private static final byte ACK_FAILED_BYTE = 0x21;
  private static final String TAG = "KDCDownloadV2Agent";
  private final KDCBuffer rxBuffer = new KDCBuffer(RECEIVING_BUFFER_SIZE);
  /**
   * resultBuffer is written on the receiving thread and read and cleared on the calling thread, so
   * both sides go through this lock.
   */
  private final Object resultBufferLock = new Object();
  /**
   * Callers wait on cmdCond while holding cmdLock; the receive side can only signal after await
   * releases the lock.
   */
  private final ReentrantLock cmdLock = new ReentrantLock();
  private final Condition cmdCond = cmdLock.newCondition();
  private KDCDeviceInfo deviceInfo;
  private KDCSyncOptions syncOptions;
  /**
   * Decides which parser handles incoming bytes: COMMAND_STATE uses the ack parser, and any other
   * state uses the download frame parser.
   */
  private States agentState = States.IDLE_STATE;
  private CommandResponse commandResponse = CommandResponse.NONE;
  private byte[] resultBuffer;
  private WeakReference<Context> wrContext;
  private WeakReference<KDCConnection> wrConnection;
  private WeakReference<KDCConnectionAgentListener> wrListener;
  /**
   * Expected total size of the download frame being assembled, set once its third byte arrives; 0
   * means no frame length is known yet.
   */
  private int lengthOfMessage;

  KDCConnectionDownloadV2Agent(Context context) {
    this.wrContext = new WeakReference<>(context);
    this.wrConnection = new WeakReference<>(null);
  }

  /**
   * The timeout is the command's own wait time when non-zero, otherwise 3000 ms, or 10000 ms for a
   * POS device; e.g. a wait time of 0 on POS gives 10000.
   */
  public KDCCommandResult execCommand(KDCCommand commandData) {
    KDCCommandResult result;
    boolean status = false;
    KDCDeviceInfo currentKDCInfo = deviceInfo;
    long defTimeout = 3000;
    if (currentKDCInfo != null && currentKDCInfo.IsPOS()) {
      defTimeout = 10000;
    }
    long timeout = commandData.getWaitTime() != 0 ? commandData.getWaitTime() : defTimeout;
    int delay = commandData.getDelayTime();

    boolean needWakeup = commandData.isWakeupNeeded();
    boolean isWakeup = true;
    // If the wakeup fails, nothing is written and the status comes out false, because entering
    // COMMAND_STATE leaves commandResponse at NONE.
    if (needWakeup) {
      isWakeup = wakeupKDC();
    }

    // Clears any earlier reply first, so a late packet from a previous command is not returned as
    // this command's result.
    synchronized (resultBufferLock) {
      resultBuffer = null;
    }
    this.changeAgentState(States.COMMAND_STATE);

    if (isWakeup) {
      try {
        writeCommandToDevice(commandData.getCommandBytes(), timeout, delay);
      } catch (IOException e) {
        e.printStackTrace();
      } catch (RemoteException e) {
        e.printStackTrace();
      } catch (InterruptedException e) {
        e.printStackTrace();
        // Restore the interrupted status
        Thread.currentThread().interrupt();
      }
    } else {
      Log.w(TAG, "========== Wakeup kdc failed ============");
    }

    result = new KDCCommandResult(commandData);
    // commandResponse becomes SUCCESS only when a receive parser sees a success ack; a timeout or
    // a write failure leaves it NONE or FAIL.
    if (commandResponse == CommandResponse.SUCCESS) {
      status = true;
    }
    result.setStatus(status);
    synchronized (resultBufferLock) {
      result.setRawResult(resultBuffer);
      resultBuffer = null;
    }

    // A completed reply has already moved the agent to IDLE, so this branch only tidies up after a
    // timeout or a failure.
    if (agentState == States.COMMAND_STATE) {
      rxBuffer.clear();
      this.changeAgentState(States.IDLE_STATE);
    }
    return result;
  }

  /**
   * Writes the command without changing state or waiting, so any reply is handled by whichever
   * parser matches the current agentState.
   */
  public void execCommandNoWait(KDCCommand commandData) {
    KDCConnection connection = wrConnection.get();
    byte[] data = commandData.getCommandBytes();
    if (commandData.isWakeupNeeded()) {
      this.wakeupKDC();
      rxBuffer.clear();
    }
    if (LogUtils.isDebugCategoryEnabled(DebugCategory.KDC_READER_WRITE)) {
      for (int i = 0 ; i < data.length ; i++) {
        Log.d(TAG, String.format(
                Locale.US,
                "execCommandNoWait : [%d][%d:%x]",
                i,
                data[i],
                data[i]));
      }
    }
    try {

      if (this.checkConnected()) {
        connection.writeCommand(data, commandData.getDelayTime());
      }
    } catch (IOException e) {
      e.printStackTrace();
    } catch (RemoteException e) {
      e.printStackTrace();
    } catch (InterruptedException e) {
      e.printStackTrace();
      // Restore the interrupted status
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Returns a result without sending anything to the device.
   */
  public KDCCommandResult execCommandWoTerminator(KDCCommand commandData) {
    KDCCommandResult result;
    result = new KDCCommandResult(commandData);
    return result;
  }

  /**
   * Uses a fixed 3000 ms timeout. DOWNLOAD_STATE routes the reply to the frame parser instead of
   * the ack parser.
   */
  public KDCDownloadCommandResult execDownloadCommand(KDCDownloadCommand command) {
    boolean status = false;
    long timeout = 3000;
    KDCDownloadCommandResult result = new KDCDownloadCommandResult(command);
    this.changeAgentState(States.DOWNLOAD_STATE);
    try {

      // Each failure path drops the shared result. The copy below can still pick up a frame that
      // the receive thread finished in the meantime.
      this.writeCommandToDevice(command.getCommandBytes(), timeout, command.getDelayTime());
    } catch (IOException e) {
      e.printStackTrace();
      synchronized (resultBufferLock) {
        resultBuffer = null;
      }
    } catch (RemoteException e) {
      e.printStackTrace();
      synchronized (resultBufferLock) {
        resultBuffer = null;
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
      // Restore the interrupted status
      Thread.currentThread().interrupt();
      synchronized (resultBufferLock) {
        resultBuffer = null;
      }
    }
    synchronized (resultBufferLock) {
      result.setRawResult(resultBuffer);
      resultBuffer = null;
    }
    if (commandResponse == CommandResponse.SUCCESS) {
      status = true;
    }
    result.setStatus(status);
    // The frame parser has already moved to IDLE on a valid frame, so this branch only resets
    // after a timeout or a bad frame.
    if (agentState == States.DOWNLOAD_STATE) {
      rxBuffer.clear();
      this.changeAgentState(States.IDLE_STATE);
    }
    return result;
  }

  public KPOSCommandResult execCommand(KPOSCommand command) {
    KPOSCommandResult result = new KPOSCommandResult(command);
    return result;
  }

  public KPOSCommandResult execDownloadCommand(KPOSCommand command) {
    KPOSCommandResult result = new KPOSCommandResult(command);
    return result;
  }

  /**
   * Does nothing when the state is unchanged. Entering a busy state resets the response to NONE so
   * a new wait starts undecided, while going idle keeps the response for the caller to read.
   */
  private void changeAgentState(States state) {
    if (state != this.agentState) {
      this.agentState = state;
      if (state != States.IDLE_STATE) {
        this.changeCommandResponse(CommandResponse.NONE);
      }
    }
  }

  private void changeCommandResponse(CommandResponse response) {
    commandResponse = response;
  }

  /**
   * Returns without touching commandResponse when commandBytes is null or there is no connection.
   * A timeout of -1 waits with no limit.
   */
  private void writeCommandToDevice(byte[] commandBytes, long timeout, long delay)
          throws IOException, InterruptedException, RemoteException {

    KDCConnection connection = wrConnection.get();
    if (commandBytes == null)
      return;

    if (this.checkConnected()) {
      // The receive buffer is reset before writing only for non-POS devices.
      if (deviceInfo == null || !deviceInfo.IsPOS()) {
        rxBuffer.clear();
      }
      boolean ret = false;

      if (LogUtils.isDebugCategoryEnabled(DebugCategory.KDC_READER_WRITE)) {
        for (int i = 0 ; i < commandBytes.length ; i++) {
          Log.d(TAG, String.format(
                  Locale.US,
                  "WriteCommandToDevice : [%d][%d:%x]",
                  i,
                  commandBytes[i],
                  commandBytes[i]));
        }
      }

      // The lock is taken before the write so that a reply arriving right after it cannot signal
      // before await starts; handleDisconnection blocks on cmdLock until await releases it.
      cmdLock.lock();
      try {
        // If writeCommand returns false, ret stays false and the finally block marks the command
        // FAIL.
        if (connection.writeCommand(commandBytes, delay)) {
          if (timeout == -1) {
            cmdCond.await();
            ret = true;
          } else {
            long start = System.currentTimeMillis();
            // await returns false when the timeout elapses without a signal.
            ret = cmdCond.await(timeout, TimeUnit.MILLISECONDS);
            LogUtils.LOGD(DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + ret + " " + (System.currentTimeMillis() - start) + "ms");
          }
        }
      } finally {
        // a failed write, a timeout or an exception counts as a failed command
        if (!ret) {
          changeCommandResponse(CommandResponse.FAIL);
        }
        cmdLock.unlock();
      }

      // A wake-up without a reply leaves commandResponse at NONE, so this also logs when the wait
      // ended without an ack.
      if (commandResponse != CommandResponse.SUCCESS) {
        Log.w(TAG, "========== Command failed ============");
      }
    }
  }

  /**
   * Sends "W" up to 6 times and waits up to 500 ms for an ack after each send. It returns true at
   * once if the connection reports that no wakeup is needed, and false if there is no connection.
   */
  private boolean wakeupKDC() {
    KDCConnection connection = wrConnection.get();
    if (connection == null) {
      return false;
    }
    int woke = 6; // wake up command try count
    int wakeup_count = 0;
    boolean result = false;

    if (!connection.isWakeupNeeded()) {
      return true;
    }

    rxBuffer.clear();
    // COMMAND_STATE makes the ack to each "W" go through onCommandDataReceived.
    this.changeAgentState(States.COMMAND_STATE);
    cmdLock.lock();

    try {
      do {

        if (this.checkConnected()) {
          LogUtils.LOGD(DebugCategory.KDC_READER, TAG, "WakeupKDC");
          // Counts writes that went out, because each one may produce its own ack that must be
          // consumed before the real command.
          if (connection.writeCommand("W".getBytes(), 10)) {
            wakeup_count ++;
          }

          long start = System.currentTimeMillis();
          boolean ret = cmdCond.await(500, TimeUnit.MILLISECONDS);
          LogUtils.LOGD(DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + ret + " " + (System.currentTimeMillis() - start) + "ms");
        }

        if (commandResponse == CommandResponse.SUCCESS) {
          result = true;

          // handle unnecessary wakeup send
          while (wakeup_count > 1) {
            if (!this.checkConnected())
              break;

            // Each extra "W" may still answer. Re-entering COMMAND_STATE resets the response to
            // NONE before waiting 500 ms for that ack. For example, success after the third send
            // leaves two waits, and the loop stops early if no ack arrives.
            wakeup_count --;
            this.changeAgentState(States.COMMAND_STATE);

            long start = System.currentTimeMillis();
            boolean ret = cmdCond.await(500, TimeUnit.MILLISECONDS);
            LogUtils.LOGD(DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + ret + " " + (System.currentTimeMillis() - start) + "ms");

            if (commandResponse == CommandResponse.NONE) {
              break;
            }
          }
        } else if (commandResponse == CommandResponse.FAIL) {
          // After a failure ack, re-entering COMMAND_STATE resets the response so the next attempt
          // starts from NONE.
          this.changeAgentState(States.COMMAND_STATE);
        }

        woke--;

        if (!this.checkConnected()) {
          break;
        }

      } while (woke > 0 && !result);
    } catch (IOException e) {
      e.printStackTrace();
      result = false;
    } catch (RemoteException e) {
      e.printStackTrace();
      result = false;
    } catch (NullPointerException e) {
      e.printStackTrace();
      result = false;
    } catch (InterruptedException e) {
      e.printStackTrace();
      // Restore the interrupted status
      Thread.currentThread().interrupt();
      result = false;
    } finally {
      cmdLock.unlock();
    }

    // Leaves the agent idle whatever the outcome; the caller then switches to its own state.
    this.changeAgentState(States.IDLE_STATE);
    return result;
  }

  /**
   * Bytes accumulate in rxBuffer across packets until a packet ends with an ack byte. An ack byte
   * in the middle of a packet is kept as data. For example, a 4-byte packet whose last byte is
   * 0x40 yields its first 3 bytes as the result, and a lone ack byte yields a null result.
   */
  private void onCommandDataReceived(byte[] packet, int offset) {
    int i = 0;
    for (i = 0; offset > i; ++i) {
      byte b = packet[i];
      rxBuffer.put(b);
      if (b == ACK_FAILED_BYTE || b == ACK_SUCCESSFUL_BYTE) {
        if (offset == i + 1) {
          this.changeAgentState(States.IDLE_STATE);
          this.changeCommandResponse(
                  b == ACK_SUCCESSFUL_BYTE ? CommandResponse.SUCCESS : CommandResponse.FAIL);
          byte[] result = null;
          synchronized (resultBufferLock) {
            if (rxBuffer.size() > 1) {
              result = rxBuffer.get(0, rxBuffer.size() - 1);
            }
            resultBuffer = result;
          }
          rxBuffer.clear();
          // Used here to signal the waiting caller that the reply is complete.
          handleDisconnection();
          return;
        }
      }
    }
  }

  /**
   * The buffer size selects the step. At size 0, only a start byte of 2 is kept and any other byte
   * is dropped. Bytes at sizes 1 and 2 are taken one at a time. After that, body bytes are copied
   * in chunks until the frame reaches lengthOfMessage.
   */
  private void onDownloadDataReceived(byte[] packet, int offset) {
    int i = 0;
    while (offset > i) {
      int size = rxBuffer.size();
      if (size == 0) {
        byte b = packet[i];
        if (b == 2) {
          rxBuffer.put(b);
        } else {
          LogUtils.LOGD(DebugCategory.KDC_READER, TAG, String.format(
                  Locale.US,
                  "Invalid Data Received(0) [%d:0x%x]",
                  packet[i],
                  packet[i]));
          rxBuffer.clear();
        }
        ++i;
      } else if (size == 1) {
        rxBuffer.put(packet[i]);
        ++i;
      } else if (size != 2) {
        // The copy is capped by both the bytes left in the packet and the bytes the frame still
        // needs. Anything after a finished frame starts the next frame on a later pass of the
        // loop.
        int num = Math.min(offset - i, lengthOfMessage - rxBuffer.size());
        LogUtils.LOGD(DebugCategory.KDC_READER, TAG, "Index: " + i + " lenOfMessage: " + lengthOfMessage +
                " rxBuffer.size(): " + rxBuffer.size() + " num: " + num);
        if (num > 0) {
          // The destination position is the current size, so the chunk is appended.
          rxBuffer.put(packet, i, rxBuffer.size(), num);
          i += num;
        } else {
          ++i;
        }
        if (rxBuffer.size() == lengthOfMessage) {
          if (rxBuffer.isCRC16ForDownloadValid()) {
            this.changeAgentState(States.IDLE_STATE);
            this.changeCommandResponse(CommandResponse.SUCCESS);
            synchronized (resultBufferLock) {
              resultBuffer = rxBuffer.get(0, lengthOfMessage);
            }
            rxBuffer.clear();
            lengthOfMessage = 0;
            handleDisconnection();
            // Continues with the rest of the packet, which is parsed as the start of a new frame.
            continue;
          }

          // CRC check failed: drop the message

          rxBuffer.clear();
          lengthOfMessage = 0;
        } else if (rxBuffer.size() > lengthOfMessage) {
          Log.e("KDCDownloadV2Agent", "rxBuffer overflowed. clear.");
          rxBuffer.clear();
          lengthOfMessage = 0;
        }
      } else {
        // The third byte completes the two-byte length field held at positions 1 and 2; the frame
        // size is that value plus 5, e.g. a length field of 10 gives a 15-byte frame.
        rxBuffer.put(packet[i]);
        ++i;
        lengthOfMessage =
                5 + KDCConverter.ToInt(new byte[] { rxBuffer.get(1), rxBuffer.get(2) });
      }
    }
  }

  private void handleReceivedKDCData(byte[] packet, int offset) {
    if (LogUtils.isDebugCategoryEnabled(DebugCategory.KDC_READER_READ)) {
      for (int i = 0; i < offset; i++) {
        Log.d(
                TAG,
                "Received: "
                        + String.format(
                        "[%d][%d:0x%x]", i, packet[i], packet[i]));
      }
      Log.d(TAG, String.format("[State: " + agentState + "][Length: %d]", offset));
    }
    // Data arriving in IDLE or DOWNLOAD state both go through the frame parser.
    if (agentState == States.COMMAND_STATE) {
      onCommandDataReceived(packet, offset);
    } else {
      onDownloadDataReceived(packet, offset);
    }
  }

  private void handleReceivedPOSData(byte[] data, int length) {

  }

  @Override
  public void initialize(KDCDeviceInfo info, KDCSyncOptions options) {
    // The device info decides the default timeout, whether rxBuffer is cleared before a write, and
    // which receive handler runs.
    this.deviceInfo = info;
    this.syncOptions = options;
  }

  @Override
  public void setContext(Context context) {
    wrContext = new WeakReference<>(context);
  }

  @Override
  public void handleDisconnection() {
    LogUtils.LOGD(DebugCategory.KDC_READER_LOCK, TAG, "cmdLock cnt:" + cmdLock.getHoldCount());
    cmdLock.lock();
    try {
      cmdCond.signalAll();
    } finally {
      cmdLock.unlock();
    }
  }

  @Override
  public void setAgentListener(KDCConnectionAgentListener listener) {
    wrListener = new WeakReference<>(listener);
  }

  @Override
  public void setConnection(KDCConnection connection) {
    // Registering as the data listener is what routes the device's bytes into
    // onHandleReceivedData.
    wrConnection = new WeakReference<>(connection);
    if (connection != null) {
      connection.setHandleDataListener(this);
    }
  }

  @Override
  public void dispose() {
  }

  private boolean checkConnected() {
    KDCConnection connection = wrConnection.get();
    return connection != null && connection.isConnected();
  }

  @Override
  public boolean isBusy() {
    // Busy means a command or download is in progress or the agent is waking the device.
    return agentState != States.IDLE_STATE;
  }

  @Override
  public void clearBuffer() {
    rxBuffer.clear();
  }

  @Override
  public void onHandleReceivedData(byte[] data, int offset) {
    if (deviceInfo != null && deviceInfo.IsPOS()) {
      handleReceivedPOSData(data, offset);
    } else {
      handleReceivedKDCData(data, offset);
    }
  }

  private enum States {
    IDLE_STATE,
    COMMAND_STATE,
    DOWNLOAD_STATE
  }

  private enum CommandResponse {
    /**
     * NONE means no reply has been seen since the agent last entered a busy state.
     */
    NONE,
    SUCCESS,
    FAIL
  }
}
