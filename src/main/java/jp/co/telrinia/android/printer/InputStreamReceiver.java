package jp.co.telrinia.android.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <strong>InputStreamReceiver</strong><br>
 * <br>
 * 別スレッドでプリンター等からの InputStream による応答を受信するためのクラスです。<br>
 * <br>
 * <br>
 */
public class InputStreamReceiver implements Runnable {
	private InputStream mInputStream;
	private ByteArrayOutputStream mReceivedData;
	private IOException mException;

    /**
     * <strong>コンストラクタ</strong><br>
     * <br>
     * InputStreamReceiver のインスタンスを初期化します。<br>
     * <br> 
     * @param in プリンターや受信先の InputStream.
     */
	public InputStreamReceiver(InputStream in) {
		mInputStream = in;
		mReceivedData = new ByteArrayOutputStream();
		mException = null;
	}

	@Override
	public void run() {
		int len = 0;
		byte buffer[] = new byte[1024];
		// The loop ends on end of stream (-1) or on an error (-2). A zero-length read keeps it
		// looping.
		while (len >= 0) {
			try {
				len = mInputStream.read(buffer);
				if (len > 0) {
					addData(buffer, 0, len);
				}
			} catch(IOException e) {
				e.printStackTrace();
				// The error is kept for the readers, and the thread ends after it.
				setException(e);
				len = -2;
			}
		}
	}

    /**
     * <strong>受信データを全て取得</strong><br>
     * <br>
     * 受信データを全て取得します、<br>
     * <br>
     * @return 受信データ.
     * @throws IOException InputStream 受信中に例外が発生した場合に投げられます.
     */
	synchronized public byte[] getData() throws IOException {
		byte data[] = mReceivedData.toByteArray();
		mReceivedData.reset();
		// The stored exception is thrown only when no data is buffered, so bytes received before a
		// failure are delivered first. The exception is never cleared, so every later empty read
		// throws again.
		if (data.length <= 0 && mException != null) {
			throw mException;
		}
		return data;
	}

    /**
     * <strong>受信データを指定バイト数取得</strong><br>
     * <br>
     * 指定されたバイト数の受信データを取得します、<br>
     * <br>
     * @param len 取得するデータのバイト数.
     * @return 受信データ.
     * @throws IOException InputStream 受信中に例外が発生した場合に投げられます.
     */
	synchronized public byte[] getData(int len) throws IOException {
		byte data[] = mReceivedData.toByteArray();
		// With 10 bytes buffered and len 4, this returns 4 bytes and keeps the other 6, in order,
		// for the next call.
		int datalen = Math.min(len, data.length);
		byte buffer[] = new byte[datalen];
		System.arraycopy(data, 0, buffer, 0, datalen);
		mReceivedData.reset();
		int next = data.length - datalen;
		if (next > 0) {
			mReceivedData.write(data, data.length - next, next);
		}
		if (datalen <= 0 && mException != null) {
			throw mException;
		}
		return buffer;
	}

    /**
     * <strong>受信データをリセットせずに取得</strong><br>
     * <br>
     * 受信データを InputStreamReceiver から削除せずに取得します。<br>
     * <br>
     * @return 受信データ.
     * @throws IOException InputStream 受信中に例外が発生した場合に投げられます.
     */
	synchronized public byte[] peekData() throws IOException {
		// Unlike getData, the buffer is left intact.
		byte data[] = mReceivedData.toByteArray();
		if (data.length <= 0 && mException != null) {
			throw mException;
		}
		return data;
	}

    /**
     * <strong>受信データをクリア</strong><br>
     * <br>
     * 受信データを InputStreamReceiver から削除します。<br>
     * <br>
     */
	synchronized public void clearData() {
		mReceivedData.reset();
	}

    /**
     * <strong>例外情報を取得</strong><br>
     * <br>
     * InputStreamReceiver の例外情報を取得します。<br>
     * <br>
     */
	synchronized public Exception getException() {
		return mException;
	}

	/**
	 * Synchronized so the reader thread's writes cannot interleave with the copy and reset in
	 * getData.
	 */
	synchronized private void addData(byte[] data, int offset, int len) {
		mReceivedData.write(data, offset, len);	
	}

	synchronized private void setException(IOException e) {
		mException = e;
	}
}
