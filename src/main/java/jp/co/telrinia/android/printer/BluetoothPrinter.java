package jp.co.telrinia.android.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * <strong>BluetoothPrinter</strong><br>
 * <br>
 * Bluetooth プリンターに接続するためのクラスです。<br>
 * <br>
 * <br>
 */
public class BluetoothPrinter extends Printer {
	// Bluetooth 接続用の UUID
	private static final UUID BLUETOOTH_UUID =  UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	// デバイスのアドレス
	private String mAddress = null;
	// Bluetooth ソケット
	private BluetoothSocket mBluetoothSocket = null;
	// 接続タイムアウト
	private int mConnectionTimeout = -1;
	// セキュリティの低い接続を使用するフラグ
	private boolean mInsecureConnection = false;


	/**
	 * <strong>コンストラクタ：Bluetooth アドレス・通信プロトコル・CRC指定</strong><br>
	 * <br>
	 * BluetoothPrinter のインスタンスを初期化します。<br>
	 * <br> 
	 * @param address Bluetooth デバイスがブロードキャストするアドレス. (このアドレスは半角英数字12文字になります。アドレス表記は XX:XX:XX:XX:XX:XX の形式です。)
	 * @param protocol コマンドの通信プロトコル.
	 * @param crc CRC チェックを使用する場合 true, 使用しない場合 false.
	 */
	public BluetoothPrinter(String address, PrinterProtocolType protocol, boolean crc) {
		super(protocol, PrinterInterfaceType.BLUETOOTH, crc);
		mAddress = address;
		mConnectionTimeout = -1;
		mInsecureConnection = false;
		mBluetoothSocket = null;
	}

	/**
	 * <strong>コンストラクタ：Bluetooth アドレス・通信プロトコル・CRC・接続タイムアウト指定</strong><br>
	 * <br>
	 * BluetoothPrinter のインスタンスを初期化します。<br>
	 * <br> 
	 * @param address Bluetooth デバイスがブロードキャストするアドレス. (このアドレスは半角英数字12文字になります。アドレス表記は XX:XX:XX:XX:XX:XX の形式です。)
	 * @param protocol コマンドの通信プロトコル.
	 * @param crc CRC チェックを使用する場合 true, 使用しない場合 false.
	 * @param connectionTimeout 接続タイムアウト（ミリ秒単位）
	 */
	public BluetoothPrinter(String address, PrinterProtocolType protocol, boolean crc, int connectionTimeout) {
		super(protocol, PrinterInterfaceType.BLUETOOTH, crc);
		mAddress = address;
		mConnectionTimeout = connectionTimeout;
		mInsecureConnection = false;
		mBluetoothSocket = null;
	}

	/**
	 * <strong>コンストラクタ：Bluetooth アドレス・通信プロトコル・CRC・接続タイムアウト・セキュリティ指定</strong><br>
	 * <br>
	 * BluetoothPrinter のインスタンスを初期化します。<br>
	 * <br> 
	 * @param address Bluetooth デバイスがブロードキャストするアドレス. (このアドレスは半角英数字12文字になります。アドレス表記は XX:XX:XX:XX:XX:XX の形式です。)
	 * @param protocol コマンドの通信プロトコル.
	 * @param crc CRC チェックを使用する場合 true, 使用しない場合 false.
	 * @param connectionTimeout 接続タイムアウト（ミリ秒単位）
	 * @param insecure true: 低セキュリティの接続を使用, false: 高セキュリティの接続を使用
	 */
	public BluetoothPrinter(String address, PrinterProtocolType protocol, boolean crc, int connectionTimeout, boolean insecure) {
		super(protocol, PrinterInterfaceType.BLUETOOTH, crc);
		mAddress = address;
		mConnectionTimeout = connectionTimeout;
		mInsecureConnection = insecure;
		mBluetoothSocket = null;
	}

	/**
	 * <strong>接続チェック</strong><br>
	 * <br>
	 * プリンターと接続中か否かを判断します。<br>
	 * <br>
	 * @return プリンターと接続中の場合 true, 未接続の場合 false.
	 */
	@Override
	public synchronized boolean isConnected() {
		// Connected requires both a socket here and the base class reporting a connection.
		return mBluetoothSocket == null ? false : super.isConnected();
	}

	/**
	 * <strong>接続</strong><br>
	 * <br>
	 * プリンターと接続します。<br>
	 * <br>
	 * @throws IOException 接続に失敗すると投げられます.
	 */
	@Override
	public synchronized void connect() throws IOException {
		// A socket that is still connected is an error. A socket that has gone stale is closed
		// first, releasing it and the base-class state before reconnecting.
		if (mBluetoothSocket != null) {
			if (super.isConnected())
				throw new IOException( ExceptionMessages.getConnectionAlreadyOpenedString() );
			close();
		}

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			throw new IOException( ExceptionMessages.getBluetoothNotSupportedString() );
		}
		if (!adapter.isEnabled()) {
			throw new IOException( ExceptionMessages.getBluetoothNotEnabledString() );
		}
		// checkBluetoothAddress accepts only the form "00:11:22:AA:BB:CC" with uppercase hex, so a
		// lowercase address is rejected here.
		if (!BluetoothAdapter.checkBluetoothAddress(mAddress)) {
			throw new IOException( ExceptionMessages.getInvalidBluetoothAddressString() );
		}
		prepareToConnect();

		BluetoothDevice device = adapter.getRemoteDevice(mAddress);
		BluetoothSocket socket;
		// Both kinds of socket use the Serial Port Profile UUID. The insecure one does not require
		// an authenticated, encrypted link.
		if (mInsecureConnection) {
			// セキュリティの低い設定を使う場合
			socket = device.createInsecureRfcommSocketToServiceRecord(BLUETOOTH_UUID);
		} else {
			// セキュリティの高い設定を使う場合
			socket = device.createRfcommSocketToServiceRecord(BLUETOOTH_UUID);
		}
		// A negative timeout means no timer at all. With a timeout of 5000, the task closes the
		// socket after 5 s, which unblocks the blocking connect().
		ConnectionTimeoutTimerTask timertask = new ConnectionTimeoutTimerTask(socket); 
		// The timer thread is a daemon, so a pending timeout cannot keep the process alive.
		Timer timer = (mConnectionTimeout < 0) ? null : new Timer(true);
		if (timer != null)
			timer.schedule(timertask, mConnectionTimeout);
		try {
			socket.connect();
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException e2) {
			}
			throw e;
		} finally {
			// The task and the timer are cancelled on every path, so a late firing cannot close a
			// socket that has already connected, and the timer thread ends.
			if (timer != null) {
				timertask.cancel();
				timer.cancel();
			}			
		}
		// Covers the race where connect() returned but the timer closed the socket before it was
		// cancelled. The closed socket is not kept.
		if (timertask.isSocketClosed())
			throw new ConnectException("Connection timeout.");
		// The socket is stored only after a successful connect, so any failure above leaves the
		// printer unconnected.
		mBluetoothSocket = socket;

		// This runs after mBluetoothSocket is set, because getInputStream returns null while it is
		// null.
		startReceive();
	}

	/**
	 * <strong>切断</strong><br>
	 * <br>
	 * プリンターとの接続を終了し、Bluetooth リソースを開放します。<br>
	 * <br>
	 */
	@Override
	public synchronized void close() {
		// A second close does nothing. Close errors are logged and swallowed, and super.close runs
		// only when a socket existed.
		if (mBluetoothSocket != null) {
			try {
				mBluetoothSocket.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
			mBluetoothSocket = null;
			super.close();
		}
	}

	/**
	 * <strong>デバイスアドレス取得</strong><br>
	 * <br>
	 * BluetoothPrinter のアドレスを取得します。<br>
	 * <br>
	 */
	public synchronized String getAddress() {
		return mAddress;
	}

	/**
	 * <strong>デバイス名取得</strong><br>
	 * <br>
	 * BluetoothPrinter のデバイス名を取得します。<br>
	 * <br>
	 * @return プリンターと接続している場合はデバイス名, 未接続の場合は null.
	 */
	public synchronized String getName() {
		BluetoothDevice device = (mBluetoothSocket == null) ? null : mBluetoothSocket.getRemoteDevice();
		return (device == null) ? null : device.getName();
	}

	/**
	 * <strong>接続セキュリティ設定取得</strong><br>
	 * <br>
	 * 接続セキュリティ設定を取得します。<br>
	 * <br>
	 * @return 低セキュリティの接続の場合 true, 高セキュリティの接続の場合 false.
	 */
	public synchronized boolean isInsecureConnection() {
		return mInsecureConnection;
	}

	/**
	 * <strong>文字列取得</strong><br>
	 * <br>
	 * BluetoothPrinter の情報を取得します。<br>
	 * <br>
	 */
	@Override
	public String toString() {
		String address = getAddress();
		PrinterProtocolType protocol = getProtocol();
		boolean crc = isCrcEnabled();
		String s;
		s = this.getClass().getSimpleName() + " [";
		s += "Address:" + address;
		s += ", ";
		s += "Protocol:" + protocol.toString();
		s += ", ";
		s += "CrcEnabled:" + Boolean.toString(crc);
		s += "]";
		return s;
	}

	/**
	 * <strong>受信 InputStream 取得</strong><br>
	 * <br>
	 * プリンターと接続中の受信 InputStream を取得します。<br>
	 * <br>
	 * @return InputStream 受信 InputStream. 未接続の場合は null.
	 * @throws IOException InputStream の取得に失敗した場合に投げられます。
	 */
	@Override
	protected InputStream getInputStream() throws IOException {
		return (mBluetoothSocket == null ? null : mBluetoothSocket.getInputStream());
	}

	/**
	 * <strong>送信 OutputStream 取得</strong><br>
	 * <br>
	 * プリンターと接続中の送信 OutputStream を取得します。<br>
	 * <br>
	 * @return OutputStream 送信 OutputStream. 未接続の場合は null.
	 * @throws IOException OutputStream の取得に失敗した場合に投げられます。
	 */
	@Override
	protected OutputStream getOutputStream() throws IOException {
		return (mBluetoothSocket == null ? null : mBluetoothSocket.getOutputStream());
	}

	//--------------------------------------------------------------------------------------------------------------------------------------------
	private class ConnectionTimeoutTimerTask extends TimerTask {
		private BluetoothSocket mBluetoothSocket = null;
		private boolean mIsSocketClosed = false;
		public ConnectionTimeoutTimerTask(BluetoothSocket socket) {
			mBluetoothSocket = socket;
			mIsSocketClosed = false;
		}
		public synchronized boolean isSocketClosed() {
			return mIsSocketClosed;
		}
		@Override
		public synchronized void run() {
			try {
				if (mBluetoothSocket != null) {
					mBluetoothSocket.close();
					mIsSocketClosed = true;
				}
			} catch(IOException e) {
			}
		}
		@Override
		public synchronized boolean cancel() {
			boolean ret = super.cancel();
			// After cancel, a later run finds a null socket and does nothing.
			mBluetoothSocket = null;
			return ret;
		}
	}
}
