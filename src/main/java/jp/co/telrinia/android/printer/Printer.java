/*
 * Drives a printer over a pair of byte streams. Concrete subclasses supply the input and output
 * streams and the blocking connect, while this class frames commands, optionally appends a 16-bit
 * checksum, writes them and waits for the reply bytes. Every send path first calls
 * prepareToSendData, which holds off briefly after a cancel and empties the receive buffer. It
 * then writes to the output stream and polls the InputStreamReceiver in steps of at most 100 ms
 * until the wanted bytes arrive or the read timeout passes. Receiver references are guarded by
 * their own lock object, apart from the instance monitor, and each asynchronous overload hands its
 * arguments to a Runnable started on a new thread.
 */
package jp.co.telrinia.android.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * プリンタクラス
 */
public abstract class Printer {

    /**
     * Print ： 0x02
     */
    protected static final byte STX = 0x02;

    /**
     * Print ： 0x03
     */
    protected static final byte ETX = 0x03;

    /**
     * Print ： 0x05
     */
    protected static final byte ENQ = 0x05;

    /**
     * Print ： 0x06
     */
    protected static final byte ACK = 0x06;

    /**
     * Print ： 0x15
     */
    protected static final byte NAK = 0x15;

    /**
     * Print ： 0x18
     */
    protected static final byte CAN = 0x18;

    /**
     * Print ： 0x1b
     */
    protected static final byte ESC = 0x1b;

    /**
     * Selects the status request and parser class, and together with the interface type decides
     * whether a print command waits for an ACK/NAK reply.
     */
    private PrinterProtocolType mProtocol;

    private PrinterInterfaceType mPrinterInterface;

    /**
     * When true, framed commands get two checksum bytes appended, and writePrintCommand refuses to
     * send unframed data.
     */
    private boolean mCrcEnabled;

    /**
     * Receive buffer for the current connection, or null when not connected; it is replaced
     * together with mReceiverThread under mReceiverSyncObject.
     */
    private InputStreamReceiver mReceiver;

    private Thread mReceiverThread;

    /**
     * Separate lock for the receiver fields, so isConnected and getResponseAtByte can read them
     * while a synchronized send or receive holds the instance monitor.
     */
    private Object mReceiverSyncObject;

    /**
     * Milliseconds; zero or below turns off the timeout check in waitWithTimeout, so the receive
     * loops then poll until their end condition is met.
     */
    private int mReadTimeout;

    private int mWaitTimeForReconnection;

    private int mWaitTimeAfterCancelling;

    /**
     * System.nanoTime of the last close(); zero means no close has happened yet, which skips the
     * reconnect wait in prepareToConnect.
     */
    private long mLastCloseNanoTime;

    /**
     * System.nanoTime of the last cancelPrint attempt that reached its reply wait; zero skips the
     * post-cancel wait.
     */
    private long mLastCancelNanoTime;

    /**
     * While true, isResponseForPrintCommand reports true whatever the protocol and interface.
     */
    private boolean mFormatPreviewCommand;

    /**
     * コンストラクタ
     */
    public Printer(final PrinterProtocolType protocol, final PrinterInterfaceType printerInterface, final boolean crcEnabled) {
        super();
        this.mProtocol = protocol;
        this.mPrinterInterface = printerInterface;
        this.mCrcEnabled = crcEnabled;
        this.mReceiver = null;
        this.mReceiverThread = null;
        this.mReceiverSyncObject = new Object();
        // Defaults: 10 s reply timeout, 200 ms reconnect hold-off after close, 100 ms send
        // hold-off after cancel.
        this.mReadTimeout = 10000;
        this.mWaitTimeForReconnection = 200;
        this.mWaitTimeAfterCancelling = 100;
        this.mLastCloseNanoTime = 0;
        this.mLastCancelNanoTime = 0;
        this.mFormatPreviewCommand = false;
    }

    /**
     * プロトコルを取得します。
     */
    public synchronized PrinterProtocolType getProtocol() {
        return this.mProtocol;
    }

    /**
     * プリンタインタフェースを取得します。
     */
    public synchronized PrinterInterfaceType getPrinterInterface() {
        return this.mPrinterInterface;
    }

    /**
     * 印字要求に対する応答が存在するか否かを取得します。
     *
     * @return 印字要求に対する応答が存在する場合はtrue、存在しない場合はfalseを返します。
     */
    public synchronized boolean isResponseForPrintCommand() {
        // The preview flag is checked first and wins. After it, NONE never expects a reply,
        // STATUS_4 expects one only over Bluetooth, and STATUS_3 and STATUS_3_LAPIN always do.
        if (this.mFormatPreviewCommand) {
            // 印字形式見える化送信時は常に応答ありとする
            return true;
        }
        if (this.mProtocol == PrinterProtocolType.NONE) {
            return false;
        }
        if (this.mProtocol == PrinterProtocolType.STATUS_4) {
            // BT接続でステータス4の場合は応答ありにする
            if (this.mPrinterInterface != PrinterInterfaceType.BLUETOOTH) {
                return false;
            }
        }
        return true;
    }

    /**
     * CRC有効判定
     *
     * @return the crcEnabled
     */
    public synchronized boolean isCrcEnabled() {
        return this.mCrcEnabled;
    }

    /**
     * 応答待ちのタイムアウト時間（ミリ秒）を取得します。
     *
     * @return タイムアウト時間（ミリ秒）
     */
    public synchronized int getReadTimeout() {
        return this.mReadTimeout;
    }

    /**
     * 応答待ちのタイムアウト時間（ミリ秒）を設定します。
     *
     * @param timeout タイムアウト時間（ミリ秒）
     */
    public synchronized void setReadTimeout(final int timeout) {
        this.mReadTimeout = timeout;
    }

    /**
     * クローズ後に再接続を行う場合の待機時間（ミリ秒）を取得します。
     *
     * @return 再接続を行うまでの待機時間（ミリ秒）
     */
    public synchronized int getWaitTimeForReconnection() {
        return this.mWaitTimeForReconnection;
    }

    /**
     * クローズ後に再接続を行う場合の待機時間（ミリ秒）を設定します。
     *
     * @param time 再接続を行うまでの待機時間（ミリ秒）
     */
    public synchronized void setWaitTimeForReconnection(final int time) {
        this.mWaitTimeForReconnection = time;
    }

    /**
     * 送信抑制キャンセルを行った場合の待機時間（ミリ秒）を取得します。
     *
     * @return 送信抑制キャンセルを行った際の印字コマンド送信を抑制する時間（ミリ秒）
     */
    public synchronized int getWaitTimeAfterCencelling() {
        return this.mWaitTimeAfterCancelling;
    }

    /**
     * 送信抑制キャンセルを行った場合の待機時間（ミリ秒）を設定します。
     *
     * @param time 送信抑制キャンセルを行った際の印字コマンド送信を抑制する時間（ミリ秒）
     */
    public synchronized void setWaitTimeAfterCancelling(final int time) {
        this.mWaitTimeAfterCancelling = time;
    }

    /**
     * 接続中か否かを返します。
     *
     * @return 接続中の場合はtrue、非接続中の場合はfalseを返します。
     */
    public boolean isConnected() {
        // Connected means a receiver thread exists and is still running. stopReceive clears the
        // reference, so after close this returns false at once even if the old thread has not
        // finished.
        final Thread receiver = this.getReceiverThread();
        if (receiver == null) {
            return false;
        }
        return receiver.isAlive();
    }

    /**
     * プリンタとの接続を行う。
     * <p>
     * 完了通知はOnConnectListener経由で送られる。<br>
     * OnConnectListenerのコールバックは別スレッド上から送られる。
     *
     * @param onConnectListener 接続完了のコールバック
     */
    public void connect(OnConnectListener onConnectListener) {
        // Returns immediately; each call starts a new thread of its own.
        Runnable runnable = new RunnableConnect(this, onConnectListener);
        new Thread(runnable).start();
    }

    /**
     * プリンタとの接続切断を行う。
     */
    public synchronized void close() {
        // Only the receiver references are dropped and the time is stamped; prepareToConnect
        // measures the reconnect hold-off from this stamp.
        this.stopReceive();
        this.mLastCloseNanoTime = System.nanoTime();
    }

    /**
     * プリンタとの接続切断を行う。
     * <p>
     * 完了通知はOnCloseListener経由で送られる。<br>
     * OnCloseListenerのコールバックは別スレッド上から送られる。
     *
     * @param listener 接続切断完了のコールバック
     */
    public void close(OnCloseListener listener) {
        Runnable runnable = new RunnableClose(this, listener);
        new Thread(runnable).start();
    }

    /**
     * 印字コマンドを送信します。
     * <p>
     * 本メソッドは例外の処理を詳細に行う場合に使用します。<br>
     * 印字コマンドの送信をメインスレッド上から送る場合、
     * 処理が終了するまでメインスレッドが待ち状態となるのでユーザインタフェースの応答が著しく低下します。<br>
     * その問題を回避するために非同期メソッドが作られています。（writePrintCommand）
     *
     * @param data 印字コマンドバイト配列
     * @throws IOException             通信に失敗した場合
     * @throws ReadTimeoutException    タイムアウト時間以内に印字コマンドの送信を受理しなかった場合
     * @throws PrinterErrorException   プリンタ内で何らかのエラーが発生して送信の受理ができなかった場合
     * @see Printer#writePrintCommand(byte[], OnWritePrintCommandListener)
     */
    public synchronized void writePrintCommand(final byte[] data) throws IOException, ReadTimeoutException, PrinterErrorException {
        // Framing is always added on this path, so it is valid with CRC enabled.
        this.writePrintCommand(data, true);
    }

    /**
     * 印字コマンドを送信します。
     * <p>
     * 本メソッドは例外の処理を詳細に行う場合に使用します。<br>
     * 印字コマンドの送信をメインスレッド上から送る場合、
     * 処理が終了するまでメインスレッドが待ち状態となるのでユーザインタフェースの応答が著しく低下します。<br>
     * その問題を回避するために非同期メソッドが作られています。（writePrintCommand）
     *
     * @param data     印字コマンドバイト配列
     * @param addFrame フレームを付加する場合は true
     * @throws IOException             通信に失敗した場合
     * @throws ReadTimeoutException    タイムアウト時間以内に印字コマンドの送信を受理しなかった場合
     * @throws PrinterErrorException   プリンタ内で何らかのエラーが発生して送信の受理ができなかった場合
     * @throws IllegalArgumentException CRCを付加する設定でフレームを付加しない場合
     * @see Printer#writePrintCommand(byte[], boolean, OnWritePrintCommandListener)
     */
    public synchronized void writePrintCommand(final byte[] data, final boolean addFrame) throws IOException, ReadTimeoutException, PrinterErrorException {

        // Framing wraps the payload as STX, data, ETX; for example {0x41, 0x42} becomes {0x02,
        // 0x41, 0x42, 0x03}.
        byte[] sendData = data;
        if (addFrame) {
            final byte[] frame = new byte[data.length + 2];
            frame[0] = Printer.STX;
            System.arraycopy(data, 0, frame, 1, data.length);
            frame[frame.length - 1] = Printer.ETX;
            sendData = frame;
        }

        // CRC付加が指定されている場合はCRCを付加する。
        // フレーム付加を行わない場合は、CRCは付加できない。
        if (this.mCrcEnabled) {
            if (!addFrame) {
                throw new IllegalArgumentException(ExceptionMessages.getCrcCanNotAddString());
            }
            sendData = Printer.addCrc(sendData);
        }

        // Must come before the write. It waits out the post-cancel window and discards buffered
        // bytes, so a byte left from an earlier exchange is not read as this command's reply.
        this.prepareToSendData();

        final OutputStream stream = this.getOutputStream();

        // getOutputStream may return null when no connection is open; that case is reported as
        // IOException rather than a NullPointerException.
        if (stream == null) {
            throw new IOException(ExceptionMessages.getConnectionNotOpenedString());
        }

        stream.write(sendData);

        // When no reply is expected, the method returns right after the write. Otherwise, bytes
        // before the first ACK or NAK are discarded, NAK becomes PrinterErrorException and silence
        // past the read timeout becomes ReadTimeoutException.
        if (this.isResponseForPrintCommand()) {
            final byte response = this.receiveOneOf(Printer.ACK, Printer.NAK);
            if (response != Printer.ACK) {
                throw new PrinterErrorException();
            }
        }
    }

    /**
     * 印字コマンドを非同期で送信します。
     * <p>
     * 本メソッドは非同期処理を行う場合に使用します。<br>
     *
     * @param data     印字コマンドバイト配列
     * @param listener 送信完了コールバック
     * @throws IllegalArgumentException CRCを付加する設定でフレームを付加しない場合
     * @see Printer#writePrintCommand(byte[])
     */
    public void writePrintCommand(final byte[] data, final OnWritePrintCommandListener listener) {
        this.writePrintCommand(data, true, listener);
    }

    /**
     * 印字コマンドを送信します。
     * <p>
     * 本メソッドは非同期処理を行う場合に使用します。<br>
     *
     * @param data     印字コマンドバイト配列
     * @param addFrame フレームを付加する場合は true
     * @param listener 送信完了コールバック
     * @throws IllegalArgumentException CRCを付加する設定でフレームを付加しない場合
     * @see Printer#writePrintCommand(byte[], boolean)
     */
    public void writePrintCommand(final byte[] data, final boolean addFrame, final OnWritePrintCommandListener listener) {
        // The CRC/frame combination is checked on the caller's thread, so it throws here instead
        // of being reported through the listener.
        if (this.mCrcEnabled) {
            if (!addFrame) {
                throw new IllegalArgumentException(ExceptionMessages.getCrcCanNotAddString());
            }
        }

        Runnable runnable = new RunnableWritePrintCommand(this, data, addFrame, listener);
        new Thread(runnable).start();
    }

    /**
     * プリンタ状態を取得します。
     * <p>
     * 本メソッドは例外の処理を詳細に行う場合に使用します。<br>
     * プリンタステータスの取得をメインスレッド上から行った場合、
     * 処理が終了するまでメインスレッドが待ち状態となるのでユーザインタフェースの応答が著しく低下します。<br>
     * その問題を回避するために非同期メソッドが作られています。（getStatus）
     *
     * @return プリンタ状態
     * @throws IOException          通信に失敗した場合、または受信したプリンタ状態が不正な場合
     * @throws ReadTimeoutException 受信処理がタイムアウトした場合
     * @see Printer#getStatus(OnGetStatusListener)
     */
    public synchronized PrinterStatus getStatus() throws IOException, ReadTimeoutException {
        // The request is the single ENQ byte for every protocol. Because it is shorter than two
        // bytes, addCrc returns it unchanged even with CRC enabled.
        byte[] data = PrinterStatus.getStatusRequestData(this.getProtocol());

        if (this.mCrcEnabled) {
            data = Printer.addCrc(data);
        }

        this.prepareToSendData();

        final OutputStream stream = this.getOutputStream();

        if (stream == null) {
            throw new IOException(ExceptionMessages.getConnectionNotOpenedString());
        }

        stream.write(data);

        final int frameLength = 2; // 枠分のデータをカウント

        // The reply is read from the first STX through the next ETX with no trailing bytes.
        // Dropping the first and last byte leaves the body; for example {STX, a, b, c, ETX} gives
        // rawData {a, b, c}.
        data = this.receiveEnclosedData(Printer.STX, Printer.ETX, 0);

        final byte[] rawData = new byte[data.length - frameLength];
        System.arraycopy(data, 1, rawData, 0, rawData.length);
        try {
            // Any IllegalArgumentException is reported as IOException, including the one raised
            // for the NONE protocol, for which no parser exists.
            return PrinterStatus.createPrinterStatus(rawData, this.getProtocol());
        } catch (IllegalArgumentException ex) {
            throw new IOException(ExceptionMessages.getInvalidPrinterStatusString());
        }
    }

    /**
     * プリンタ状態を非同期で取得します。
     * <p>
     * 本メソッドは非同期処理を行う場合に使用します。<br>
     *
     * @param listener 取得完了のコールバック
     * @see Printer#getStatus()
     */
    public void getStatus(OnGetStatusListener listener) {
        Runnable runnable = new RunnableGetStatus(this, listener);
        new Thread(runnable).start();
    }

    /**
     * 送信したデータをキャンセルする。
     * <p>
     * 本メソッドは例外の処理を詳細に行う場合に使用します。<br>
     * 印字キャンセルをメインスレッド上から送る場合、
     * 処理が終了するまでメインスレッドが待ち状態となるのでユーザインタフェースの応答が著しく低下します。<br>
     * その問題を回避するために非同期メソッドが作られています。（cancelPrint）
     *
     * @throws IOException             通信に失敗した場合
     * @throws ReadTimeoutException    タイムアウト時間以内に印字キャンセルを受理しなかった場合
     * @throws PrinterErrorException   プリンタ内で何らかのエラーが発生して受理ができなかった場合
     * @see Printer#cancelPrint(OnCancelPrintListener)
     */
    public synchronized void cancelPrint() throws IOException, ReadTimeoutException, PrinterErrorException {
        // Cancel sends the single CAN byte, which addCrc also leaves unchanged. Unlike print
        // commands, cancel always waits for ACK or NAK whatever the protocol.
        byte[] data = PrinterStatus.getCancelRequestData(this.getProtocol());

        if (this.mCrcEnabled) {
            data = Printer.addCrc(data);
        }

        this.prepareToSendData();

        final OutputStream stream = this.getOutputStream();

        if (stream == null) {
            throw new IOException(ExceptionMessages.getConnectionNotOpenedString());
        }

        stream.write(data);

        try {
            final byte response = this.receiveOneOf(Printer.ACK, Printer.NAK);
            if (response != Printer.ACK) {
                throw new PrinterErrorException();
            }
        } finally {
            // Stamped in finally, so a NAK, timeout or read failure after a successful write still
            // starts the post-cancel hold-off. A failure before the write leaves the stamp
            // unchanged.
            this.mLastCancelNanoTime = System.nanoTime();
        }
    }

    /**
     * 送信したデータをキャンセルする。
     * <p>
     * コールバックは別スレッド上から送られる。<br>
     * <p>
     * 本メソッドは非同期処理を行う場合に使用します。<br>
     *
     * @param listener 印字キャンセル完了のコールバック
     * @see Printer#cancelPrint()
     */
    public void cancelPrint(OnCancelPrintListener listener) {
        Runnable runnable = new RunnableCancelPrint(this, listener);
        new Thread(runnable).start();
    }

    /**
     * 指定データを送信し、最大受信バイト数または終端バイトに達するまで 100ミリ秒毎に終了条件チェックを行いながらデータを受信する。
     *
     * @param data     送信するデータ
     * @param maxBytes 最大受信バイト数。負の値の場合は制限無し。
     * @param endBytes 終端バイト。最大受信バイト数までの間に終端バイトが一致した場合は、一致したタイミングで処理が終了する。<br>
     *                 また、終端バイトの長さが１以上である場合は、最大受信バイト数を超えない範囲において、終端バイトも受信済みバッファサイズに含める。
     * @return 受信したデータ。処理が終了した時に受信済みデータを返す。
     * @throws IOException          通信に失敗した場合
     * @throws ReadTimeoutException タイムアウト時間以内に処理を終了しなかった場合
     * @see Printer#writeData(byte[], int, byte[], OnWriteDataListener)
     */
    public synchronized byte[] writeData(final byte[] data, final int maxBytes, final byte[] endBytes) throws IOException, ReadTimeoutException {

        // The data goes out raw, with no frame or CRC, after the usual post-cancel wait and buffer
        // clearing.
        this.prepareToSendData();

        final OutputStream stream = this.getOutputStream();

        if (stream == null) {
            throw new IOException(ExceptionMessages.getConnectionNotOpenedString());
        }

        stream.write(data);

        return this.receive(maxBytes, endBytes);
    }

    /**
     * 指定データを送信し、最大受信バイト数または終端バイトに達するまで 100ミリ秒毎に終了条件チェックを行いながらデータを受信する。
     * <p>
     * コールバックは別スレッド上から送られる。<br>
     * 本メソッドは非同期処理を行う場合に使用します。<br>
     *
     * @param data     送信するデータ
     * @param maxBytes 最大受信バイト数。負の値の場合は制限無し。
     * @param endBytes 終端バイト。最大受信バイト数までの間に終端バイトが一致した場合は、一致したタイミングで処理が終了する。<br>
     *                 また、終端バイトの長さが１以上である場合は、最大受信バイト数を超えない範囲において、終端バイトも受信済みバッファサイズに含める。
     * @param listener コールバック。処理が終了した時に受信済みデータを返す。
     * @see Printer#writeData(byte[], int, byte[])
     */
    public void writeData(final byte[] data, final int maxBytes, final byte[] endBytes, final OnWriteDataListener listener) {
        Runnable runnable = new RunnableWriteData(this, data, maxBytes, endBytes, listener);
        new Thread(runnable).start();
    }

    /**
     * プリンタからの受信済みデータを取得する。受信バッファからは取り除かない。
     *
     * @return 受信済みのデータ
     * @throws IOException 接続されていない場合
     */
    public byte[] getResponseAtByte() throws IOException {

        final InputStreamReceiver receiver = this.getReceiver();

        if (receiver == null) {
            throw new IOException(ExceptionMessages.getConnectionNotOpenedString());
        }

        // Returns the buffered bytes without consuming them, so a later receive call still sees
        // the same data.
        return receiver.peekData();
    }

    /**
     * 受信スレッドを開始する。
     * <p>
     * この処理は別スレッドから参照される可能性がある。<br>
     */
    protected void startReceive() {
        // The input stream is fetched outside the lock. An IOException from it is printed and
        // swallowed, which leaves the receiver fields as they were and makes no change the caller
        // can detect.
        try {
            final InputStream stream = this.getInputStream();

            synchronized (this.mReceiverSyncObject) {
                // A null stream clears the receiver and starts no thread.
                if (stream == null) {
                    this.mReceiver = null;
                } else {
                    this.mReceiver = new InputStreamReceiver(stream);
                }
                if (this.mReceiver != null) {
                    this.mReceiverThread = new Thread(this.mReceiver);
                    this.mReceiverThread.start();
                }
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 受信スレッドを停止する。
     * <p>
     * この処理は別スレッドから参照される可能性がある。<br>
     */
    protected void stopReceive() {
        // Only the references are cleared; the thread is not interrupted or joined here, and the
        // receive helpers see a null receiver from now on and throw IOException.
        synchronized (this.mReceiverSyncObject) {
            this.mReceiver = null;
            this.mReceiverThread = null;
        }
    }

    /**
     * 受信データを一時蓄積している管理クラスを返す。
     * <p>
     * この処理は別スレッドから参照される可能性がある。<br>
     *
     * @return 受信データを一時蓄積する管理クラスの参照
     * @see InputStreamReceiver
     */
    protected InputStreamReceiver getReceiver() {
        synchronized (this.mReceiverSyncObject) {
            return this.mReceiver;
        }
    }

    /**
     * 受信スレッドを返す。
     * <p>
     * この処理は別スレッドから参照される可能性がある。<br>
     *
     * @return 受信スレッドの参照
     * @see InputStreamReceiver
     */
    protected Thread getReceiverThread() {
        synchronized (this.mReceiverSyncObject) {
            return this.mReceiverThread;
        }
    }

    /**
     * 接続の前に呼ばれるため、必要な準備を行う。
     * <p>
     * 標準では {@link #close()} から再接続できるまでの待機処理を行う。
     * 再接続待機処理は、{@link #getWaitTimeForReconnection() 再接続待機時間} の値で処理待ち時間を指定することができる。<br>
     * 再接続待機時間が0以下の場合は、再接続待機を行わない。<br>
     * <p>
     * この処理は別スレッドから参照される可能性があるため、必要に応じて同期処理を行うこと。<br>
     */
    protected void prepareToConnect() {
        // The hold-off arithmetic: with a 200 ms setting and a close 50 ms ago, it computes
        // 200,000,000 − 50,000,000 ns, which is 150 ms, and sleeps 150 ms. Once 200 ms have passed
        // the result is negative and no sleep occurs. The long multiplier keeps large millisecond
        // settings from overflowing int, and the min caps the sleep at the configured time.
        if ((this.mLastCloseNanoTime != 0) && (this.mWaitTimeForReconnection > 0)) {
            final long prohibitedTime = this.mWaitTimeForReconnection * 1000000L;
            final long passedTime = System.nanoTime() - this.mLastCloseNanoTime;
            long waitTime = prohibitedTime - passedTime;

            waitTime = Math.min(waitTime / 1000000L, this.mWaitTimeForReconnection);
            if (waitTime > 0) {
                try {
                    Thread.sleep(waitTime);
                } catch (final InterruptedException ex) {
                    // An interrupt is printed and swallowed, so connecting then proceeds without
                    // the remaining wait.
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * 印字キャンセルが行われた後にデータの送信を行う場合の送信待機を行い、受信バッファをクリアする。
     * <p>
     * 送信待機処理は、{@link #getWaitTimeAfterCencelling() 送信待機時間} の値で処理待ち時間を指定することができる。<br>
     * 送信待機時間が0以下の場合は、送信待機を行わない。
     * <p>
     * この処理は別スレッドから参照される可能性があるため、必要に応じて同期処理を行うこと。<br>
     */
    protected void prepareToSendData() {
        // 印字キャンセル後の送信待機を行う
        if ((this.mLastCancelNanoTime != 0) && (this.mWaitTimeAfterCancelling > 0)) {
            // Same arithmetic as prepareToConnect: with the 100 ms default and a cancel 30 ms ago,
            // it sleeps 70 ms before the send continues.
            final long prohibitedTime = this.mWaitTimeAfterCancelling * 1000000L;
            final long passedTime = System.nanoTime() - this.mLastCancelNanoTime;
            long waitTime = prohibitedTime - passedTime;

            waitTime = Math.min(waitTime / 1000000L, this.mWaitTimeAfterCancelling);
            if (waitTime > 0) {
                try {
                    Thread.sleep(waitTime);
                } catch (final InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // 受信スレッドの受信バッファをクリアする
        final InputStreamReceiver receiver = this.getReceiver();
        // The buffer is cleared after the wait, so bytes that arrived during the hold-off, such as
        // late replies to the cancel, are discarded as well.
        if (receiver != null) {
            receiver.clearData();
        }
    }

    /**
     * 指定文字開始、指定文字終了のデータを取り出す。<br>
     * 受信エージェントのバッファを見ながら、100ミリ秒毎に終了条件チェックを行う。<br>
     * 開始文字より前の受信データは切り捨てられる。
     *
     * @param startByte ＜必須＞ 開始文字
     * @param endByte   ＜必須＞ 終了文字
     * @param addBytes  ＜必須＞ 終了文字以降、addBytes分のデータも取り込む。
     * @return 取得したデータを返す
     * @throws IOException          通信に失敗した場合
     * @throws ReadTimeoutException タイムアウト時間以内に処理を終了しなかった場合
     */
    protected byte[] receiveEnclosedData(final byte startByte, final byte endByte, final int addBytes) throws IOException, ReadTimeoutException {

        final InputStreamReceiver receiver = this.getReceiver();

        if (receiver == null) {
            throw new IOException(ExceptionMessages.getConnectionNotOpenedString());
        }

        // In the start-byte phase this stamp is never renewed, so that phase times out measured
        // from the call. The end-byte phase renews it whenever the buffer grows, so there the
        // timeout measures a stretch with no new bytes.
        long waitByteTime = System.nanoTime();

        byte[] data = null;
        int startPosition = -1;
        int endPosition = -1;

        // 開始文字まで処理
        while (startPosition < 0) {

            data = receiver.peekData();

            for (int i = 0; i < data.length; i++) {
                if (startPosition < 0) {
                    if (data[i] == startByte) {
                        startPosition = i;
                    }
                    continue;
                }
                break;
            }

            // With no start byte in view, every byte just peeked is consumed and discarded.
            // getData takes only that count from the front, so bytes arriving in between are kept
            // for the next pass.
            if (startPosition < 0) {
                if (data.length > 0) {
                    receiver.getData(data.length);
                }

                this.waitWithTimeout(100L, waitByteTime);
            }
        }

        // 開始文字より前の古いデータを切り捨てる
        if (startPosition > 0) {
            // Afterwards the buffer begins with the start byte, so positions found in the end-byte
            // phase count from it. For example {0x06, STX, x, ETX} drops one byte.
            receiver.getData(startPosition);
        }

        // 終了文字まで処理
        int previousByteCount = 0;
        while (endPosition < 0) {

            data = receiver.peekData();

            // The timer restarts only when the byte count rises, so a steady trickle of data keeps
            // this phase alive past the read timeout.
            if (previousByteCount < data.length) {
                previousByteCount = data.length;
                waitByteTime = System.nanoTime();
            }

            // Index 0 holds the start byte itself, so if the start and end bytes are equal the end
            // matches there at once.
            for (int i = 0; i < data.length; i++) {

                // 終了文字
                if (endPosition < 0) {
                    if (data[i] == endByte) {
                        endPosition = i;
                    }
                    continue;
                }
                break;
            }

            // 終了文字の後ろのデータまで取り込まれていれば、全て取り込んだものとみなす
            if (endPosition >= 0) {
                // The end byte counts only once addBytes more bytes follow it. With the end at
                // index 4 and addBytes 2, at least 7 bytes must be buffered; otherwise the search
                // repeats on the next poll.
                if (endPosition + 1 + addBytes <= data.length) {
                    break;
                }

                endPosition = -1;
            }

            this.waitWithTimeout(100L, waitByteTime);
        }

        // After the loop, endPosition is at least 0, so this length can only be zero or below when
        // addBytes is negative enough.
        final int dataLength = Math.max(0, endPosition + 1 + addBytes);
        if (dataLength <= 0) {
            return new byte[0];
        }

        // Only the frame and its trailing bytes are consumed; anything after them stays buffered.
        final byte[] fullData = receiver.getData(dataLength);
        return fullData;
    }

    /**
     * 指定データのいずれかを受信するまで待ち、受信したバイトを返す処理。
     * <p>
     * 100ミリ秒毎に終了条件チェックを行い、その待ちタイミングでタイムアウトが取られる。
     *
     * @param endBytes 発見するbyte値
     * @return 受信したendBytesのいずれかの {@code byte} 値
     * @throws IOException          通信に失敗した場合
     * @throws ReadTimeoutException タイムアウト時間以内に処理を終了しなかった場合
     */
    protected byte receiveOneOf(final byte... endBytes) throws IOException, ReadTimeoutException {

        final InputStreamReceiver receiver = this.getReceiver();

        if (receiver == null) {
            throw new IOException(ExceptionMessages.getConnectionNotOpenedString());
        }

        // The timer is never renewed here, so the timeout covers the whole wait from the call. An
        // empty endBytes list never matches.
        int endPosition = -1;
        byte data[] = null;
        long waitByteTime = System.nanoTime();

        // 指定データのいずれかを受信するまで処理
        while (endPosition < 0) {

            data = receiver.peekData();

            // The first buffered byte equal to any of endBytes ends the search. Example: buffer
            // {0x11, NAK} with (ACK, NAK) gives endPosition 1.
            for (int i = 0; i < data.length; i++) {
                // 1バイト検索
                for (int b = 0; b < endBytes.length; b++) {
                    if (data[i] == endBytes[b]) {
                        endPosition = i;
                        break;
                    }
                }

                if (endPosition >= 0) {
                    break;
                }
            }

            // With no match, everything peeked is discarded, so unrelated bytes never pile up
            // ahead of the reply.
            if (endPosition < 0) {
                if (data.length > 0) {
                    receiver.getData(data.length);
                }

                this.waitWithTimeout(100L, waitByteTime);
            }
        }

        // The match and every byte before it are consumed, and only the matched byte is returned;
        // in the example, 2 bytes are removed and NAK is returned.
        final byte fullData[] = receiver.getData(endPosition + 1);

        return fullData[endPosition];
    }

    /**
     * 指定データを受信する処理。<br>
     * 受信エージェントのバッファを見ながら、100ミリ秒毎に終了条件チェックを行う。<br>
     * 100ミリ秒待ちタイミングでタイムアウトが取られる。
     *
     * @param size  受信するデータのサイズ。負の値の場合は制限無し。
     * @param delim 区切りバイト
     * @return 取得したデータを返す
     * @throws IOException          通信に失敗した場合
     * @throws ReadTimeoutException タイムアウト時間以内に処理を終了しなかった場合
     */
    protected byte[] receive(int size, byte[] delim) throws IOException, ReadTimeoutException {

        final InputStreamReceiver receiver = this.getReceiver();

        if (receiver == null) {
            throw new IOException(ExceptionMessages.getConnectionNotOpenedString());
        }

        // The timer is never renewed, so the timeout limits the total time spent in this method.
        long waitByteTime = System.nanoTime();
        boolean complete = false;
        byte[] data;

        if (delim == null) {
            delim = new byte[0];
        }

        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while (!complete) {
            data = receiver.peekData();

            int dataLen = -1;
            // With neither a size nor a delimiter, whatever is buffered right now is taken,
            // possibly nothing, and the method returns without waiting.
            if (size < 0 && delim.length <= 0) {
                // 受信バイト数も、区切りバイトも指定されていない場合は、受信済みバイトをすべて取り込む。
                dataLen = data.length;
                complete = true;
            } else {
                // 区切りバイトが指定されている場合は、区切りバイトを検索する。
                // バッファ末尾で途中まで一致した場合も一致位置とみなす。
                if (delim.length > 0) {
                    // A delimiter cut off at the buffer end still counts as a hit. With delim
                    // {0x0D, 0x0A} and buffer {a, b, 0x0D}, i = 2 hits and dataLen is 2; since 2 +
                    // 2 > 3, only {a, b} is taken and the loop waits for the rest.
                    for (int i = 0; i < data.length; i++) {
                        boolean hit = true;
                        for (int delimPoint = 0; delimPoint < delim.length; delimPoint++) {
                            if (i + delimPoint >= data.length) {
                                break;
                            }
                            if (delim[delimPoint] != data[i + delimPoint]) {
                                hit = false;
                                break;
                            }
                        }
                        if (hit) {
                            dataLen = i;
                            break;
                        }
                    }
                }

                if (dataLen < 0) {
                    // 区切りバイトが見つからない場合、もしくは区切りバイトが指定されていない場合は、受信済みバイトをすべて取り込む。
                    dataLen = data.length;
                } else {
                    // 区切りバイトがすべてバッファ内にある場合は、区切りバイトまで取り込んで読み込みを完了する。
                    // 区切りバイトが途中までしか受信されていない場合は、その手前までを取り込み、再度区切りバイト探しを実行する。
                    if (dataLen + delim.length <= data.length) {
                        dataLen += delim.length;
                        complete = true;
                    }
                }

                // The size cap applies after the delimiter check and can cut the delimiter.
                // Example: size 5 with 3 bytes collected and 4 available gives readSize 2, so 2
                // bytes are taken and the read completes. size 0 completes at once with an empty
                // result.
                if (size >= 0) {
                    // 受信バイト数指定がされていて既に受信バイトが指定受信バイトに達したら処理終了
                    // 指定受信バイトに達しそうであれば、読み込み量を切り詰める。
                    final int readSize = size - bos.size();
                    dataLen = Math.min(dataLen, readSize);
                    if (dataLen >= readSize) {
                        complete = true;
                    }
                }
            }

            // Consuming exactly dataLen bytes leaves anything past the delimiter or size limit in
            // the buffer.
            if (dataLen > 0) {
                final byte[] bytes = receiver.getData(dataLen);
                bos.write(bytes);
            }

            if (!complete) {
                this.waitWithTimeout(100L, waitByteTime);
            }
        }

        return bos.toByteArray();
    }

    /**
     * 受信時の待ちとタイムアウト判定を行う処理。<br>
     * タイムアウトが指定されている（{@link #setReadTimeout(int)}）場合、
     * 残り時間の範囲内でsleepMilliSecond分停止し、タイムアウト時間を超えている場合は例外を返す。<br>
     * タイムアウトが指定されていない（0以下）場合、必ずsleepMilliSecond分の待ち時間を処理する。
     *
     * @param sleepMilliSecond 待ち時間（ミリ秒）
     * @param startNanoTime    待ち始めた時間（ナノ秒）
     * @throws ReadTimeoutException タイムアウト時間を超えた場合、または待機中に割り込まれた場合
     */
    protected void waitWithTimeout(long sleepMilliSecond, final long startNanoTime) throws ReadTimeoutException {

        // Example: with a 10,000 ms timeout and a start 9,950 ms ago, the remaining time is 50 ms,
        // so it sleeps 50 ms and the next call throws. A negative elapsed time is also treated as
        // a timeout.
        final long timeoutNanoSecond = this.getReadTimeout() * 1000000L;

        if (timeoutNanoSecond > 0) {
            final long passedNanoSecond = System.nanoTime() - startNanoTime;
            final long remainNanoSecond = timeoutNanoSecond - passedNanoSecond;

            if (passedNanoSecond < 0 || remainNanoSecond <= 0) {
                throw new ReadTimeoutException(ExceptionMessages.getPrinterReplyTimeoutString());
            }

            // A remainder under 1 ms rounds down to a 0 ms sleep; the following call then sees no
            // time left and throws.
            sleepMilliSecond = Math.min(remainNanoSecond / 1000000L, sleepMilliSecond);
        }
        try {
            Thread.sleep(sleepMilliSecond);
        } catch (final InterruptedException ex) {
            // An interrupt ends the wait as a ReadTimeoutException carrying the
            // InterruptedException as its cause.
            throw new ReadTimeoutException(ExceptionMessages.getPrinterReplyTimeoutString(), ex);
        }
    }

    /**
     * 指定されたコマンドパケットに対してCRCを付加する。
     *
     * @param packet 収容するパケット
     * @return CRCを付加してコマンドパケット
     */
    protected static byte[] addCrc(final byte[] packet) {

        // Packets shorter than two bytes, or not starting with STX, are returned as the same
        // array, so the one-byte ENQ and CAN requests pass through unchanged.
        if (packet.length < 2) {
            return packet; // CRCを付加できない
        }

        if (packet[0] != Printer.STX) {
            return packet; // CRCを付加できないコマンドと判定
        }

        // The checksum covers index 1 to the end, skipping STX and including ETX, and is appended
        // high byte first.
        final byte[] check = Printer.calculateCrc(packet, 1, packet.length);
        final byte[] newPacket = new byte[packet.length + check.length];

        System.arraycopy(packet, 0, newPacket, 0, packet.length);
        System.arraycopy(check, 0, newPacket, packet.length, check.length);

        return newPacket;
    }

    /**
     * 指定されたコマンドパケットのCRCが正しいかチェックする。
     *
     * @param packet 取得したパケット
     * @return return trueの場合、CRCが正しいと判定される。<br>
     */
    protected static boolean checkCrc(final byte[] packet) {

        // Packets too short to hold a body and two check bytes, or not starting with STX, are
        // treated as passing.
        if (packet.length < 4) {
            return true;    // データ長が足りない場合は正常応答と判定
        }

        if (packet[0] != Printer.STX) {
            return true; // CRCを付加できないコマンドと判定
        }

        // The CRC is computed from index 1 up to, but not including, the last two bytes. Those two
        // bytes are then compared with the result, high byte first.
        final byte[] check = Printer.calculateCrc(packet, 1, packet.length - 2);

        boolean result = true;
        // CRCを比較し、異なる場合は失敗と判断する
        for (int i = 0; i < check.length; i++) {
            if (check[i] != packet[packet.length - check.length + i]) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * CRCの計算を行う。
     *
     * @param data  CRCを計算するデータ
     * @param start 計算を開始する位置
     * @param end   計算を終了する位置
     * @return 計算したCRC値
     */
    private static byte[] calculateCrc(final byte[] data, final int start, final int end) {

        // Runs from an initial value of 0 and splits the result high byte first; for example
        // 0x1234 gives {0x12, 0x34}.
        short CRC = 0;

        for (int i = start; i < end; i++) {
            CRC = Printer.calculateCrc(CRC, data[i]);
        }

        return new byte[] { (byte)((CRC >> 8) & 0xFF), (byte)((CRC) & 0xFF) };
    }

    /**
     * 指定された新しい値と古いCRCを使用して新しいCRCを作成する。
     *
     * @param oldCrc 古いCRC
     * @param aChar  新しい値
     * @return 計算したCRC値
     */
    private static short calculateCrc(final short oldCrc, final byte aChar) {

        // A bit-reflected CRC-16: bits are processed least significant first, with 0xA001 as the
        // reversed form of polynomial 0x8005.
        final short generator = (short) 0xA001;

        // Masking with 0xFF keeps a negative byte from sign-extending into the upper 8 bits of the
        // register.
        short crc = (short) (oldCrc ^ (aChar & 0xFF));

        for (int i = 0; i < 8; i++) {
            final short wk = (short) (crc & 0x0001);
            // Masking before the shift makes it logical. Example: crc 0x8001 widens to 0xFFFF8001,
            // masks to 0x8001 and shifts to 0x4000; its low bit was 1, so XOR with 0xA001 gives
            // 0xE001.
            crc = (short) ((crc & 0xFFFF) >> 1);

            if (wk != 0) {
                crc = (short) (crc ^ generator);
            }
        }

        return crc;
    }

    /**
     * 出力ストリームを取得する。
     *
     * @return 出力ストリーム
     * @throws IOException プリンタ接続に失敗した場合
     */
    abstract protected OutputStream getOutputStream() throws IOException;

    /**
     * 入力ストリームを取得する。
     *
     * @return 入力ストリーム
     * @throws IOException プリンタ接続に失敗した場合
     */
    abstract protected InputStream getInputStream() throws IOException;

    /**
     * プリンタとの接続を行う。
     * <p>
     * 処理が終了するまで呼び出し元のスレッドは待ち状態となる。
     *
     * @throws IOException プリンタ接続に失敗した場合
     */
    abstract public void connect() throws IOException;

    /**
     * 印字形式見える化フラグを設定
     *
     * @param formatPreviewCommand 印字形式見える化の場合にtrue
     */
    public void setFormatPreviewCommand(boolean formatPreviewCommand) {
        // The flag is read only by isResponseForPrintCommand; while it is set, every print command
        // waits for ACK or NAK.
        mFormatPreviewCommand = formatPreviewCommand;
    }
}
