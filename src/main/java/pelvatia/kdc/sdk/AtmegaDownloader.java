package pelvatia.kdc.sdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * HEXデータを機器へダウンロードするクラス
 *
 */
class AtmegaDownloader implements KDCDownloader {

	/** クラス名 */
	private static final String TAG = AtmegaDownloader.class.getSimpleName();

	/** このクラスに対応するConnectionAgentを保持する */
	private WeakReference<KDCConnectionAgent> wrConnectionAgent;

	/** DL進行中に通知を行うリスナー */
	private KDCDownloadListener downloadListener;

	/** データ行を示すレコード種別 */
	private static final byte DATA_FLAG = 0;
	/** 最後の行が取得されたことを示すフラグの値 */
	private static final byte DONE_FLAG = 0x01;

	/** 1ページのバイト数 */
	private static final int PAGE_SIZE = 64;

	/** キャリッジ・リターンのASCIIコード */
	private static final byte CARRIAGE_RETURN = 0x0D;

	/** ASCIIコードで1行を格納しておくバッファ */
	private static final int LINE_BUFFER_SIZE = 60;

	/** EndDownload()をコールした際の待ち時間 */
	private static final int MAX_WAIT_TIME_END_COMMAND = 1000;

	/**
	 * Construct a AtmegaDownloader instance.
	 */
	AtmegaDownloader() {
		// Create an instance to be referred by WeakReference.
		// For referring ConnectionAgent as WeakReference.
		wrConnectionAgent = new WeakReference<KDCConnectionAgent>(null);
	}

	/**
	 * コンストラクタに渡されたConnectionAgentをWeakReferenceで保持
	 * 
	 * @param connectionAgent
	 *            ダウンロード対象機器と接続されているConnectionAgent
	 */
	@Override
	public void setConnectionAgent(KDCConnectionAgent connectionAgent) {
		wrConnectionAgent = new WeakReference<KDCConnectionAgent>(connectionAgent);
	}

	/**
	 * ダウンロード時に必要なリスナーを保持。
	 * 
	 * @param listener
	 *            リスナー
	 */
	@Override
	public void setDownloadListener(KDCDownloadListener listener) {
		downloadListener = listener;
	}

	/**
	 * HEXデータをバイナリに変換し、ダウンロードを実施します。
	 *
	 * @param binBuf
	 *            ダウンロードするHEXデータ
	 */
	@Override
	public void downloadToDevice(byte[] binBuf) {
		boolean result = true;
		KDCConnectionAgent wkAgent = wrConnectionAgent.get();
		if (wkAgent == null) {
			if (downloadListener != null) {
				// ConnectionAgentなし
				downloadListener.onError(62977);
			}
			return;
		}
		if (binBuf == null) {
			if (downloadListener != null) {
				// ダウンロードデータ不正
				downloadListener.onError(62978);
				return;
			}
		} else {
			byte[] binary = null;
			try {
				// Convert Hex binary file data to Binary file data
				ArrayList<Byte> arrResult = ConvertHexToBinary(binBuf);
				if (!arrResult.isEmpty()) {
					binary = new byte[arrResult.size()];
					int nCount = 0;
					Iterator<Byte> iterator = arrResult.iterator();
					while (iterator.hasNext()) {
						Byte next = iterator.next();
						binary[nCount++] = next.byteValue();
					}
				}
				if (binary == null) {
					if (downloadListener != null) {
						downloadListener.onError(62978);
					}
					return;
				}
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				if (downloadListener != null) {
					downloadListener.onError(62978);
				}
				return;
			}
			int nSize = binary.length;

			if (downloadListener != null) {
				downloadListener.onPrepare();
			}

			// Download enter image mode command
			result = EnterDownloadMode();
			if (!result) {
				if (downloadListener != null) {
					// ダウンロード失敗
					downloadListener.onError(62976);
					return;
				}
			} else {

				int nPageSize = GetPageSize();

				int nPageCount = (nSize + nPageSize - 1) / nPageSize;

				// Download specify the number of images to be downloaded
				result = StartDownload(nPageCount);
				if (result) {

					if (downloadListener != null) {
						// Event to device start of download
						downloadListener.onStart();
					}

					byte[] downloadBuf = new byte[nPageSize];

					for (int i = 0; i < nPageCount; i++) {
						int wkIdx = i * nPageSize;
						int nSendSize = Math.min(nSize - wkIdx, nPageSize);
						Arrays.fill(downloadBuf, (byte) 0);
						System.arraycopy(binary, wkIdx, downloadBuf, 0, nSendSize);

						// Major download process
						result = SendDownloadData(downloadBuf);
						if (!result) {
							if (downloadListener != null) {
								downloadListener.onError(62976);
							}
							return;
						} else {
							if (downloadListener != null) {
								// Event to device On Status of download
								downloadListener.onStatus(nPageCount, (i + 1));
							}
						}
					}
					EndDownload();

					if (downloadListener != null) {
						// Event to device of finish
						downloadListener.onFinish();
					}
				} else {
					if (downloadListener != null) {
						downloadListener.onError(62976);
						return;
					}
				}
			}
		}
	}

	/**
	 * Disposes an instance.
	 */
	@Override
	public void dispose() {
		this.downloadListener = null;
	}

	/**
	 * execCommandメソッドを実行します
	 * 
	 * @param kdcCmd
	 *            送信するコマンド
	 * @return コマンド実行結果
	 */
	private KDCCommandResult execCommand(KDCCommand kdcCmd) {
		KDCConnectionAgent wkAgent = wrConnectionAgent.get();
		if (wkAgent == null) {
			return new KDCCommandResult(kdcCmd);
		}
		KDCCommandResult cmdResult = wkAgent.execCommand(kdcCmd);
		return cmdResult;
	}

	/**
	 * 機器にダウンロードモード移行コマンドを送信
	 * 
	 * @return コマンド送信成否（true:成功, false=失敗または、送信失敗）
	 */
	private boolean EnterDownloadMode() {
		final KDCCommandResult cmdResult = execCommand(new KDCCommand("Ia"));
		return cmdResult.getStatus();
	}

	/**
	 * 機器にダウンロードイメージ開始コマンドを送信
	 * 
	 * @param cnt
	 *            ダウンロードイメージ数
	 * @return コマンド送信成否（true:成功, false=失敗または、送信失敗）
	 */
	private boolean StartDownload(int cnt) {
		final byte[] sendCmd = new byte[1];
		sendCmd[0] = (byte) cnt;

		KDCCommand kdcCmd = new KDCCommand(sendCmd);
		final KDCCommandResult cmdResult = execCommand(kdcCmd.setDelayTime(0).setWakeupNeeded(false));
		return cmdResult.getStatus();
	}

	/**
	 * 機器にダウンロードデータコマンドを送信
	 * 
	 * @param send
	 *            送信データ
	 * @return コマンド送信成否（true:成功, false=失敗または、送信失敗）
	 */
	private boolean SendDownloadData(byte[] send) {

		KDCCommand kdcCmd = new KDCCommand(send);
		KDCCommandResult cmdResult = execCommand(kdcCmd.setDelayTime(0).setWakeupNeeded(false));
		return cmdResult.getStatus();
	}

	/**
	 * ダウンロード終了処理
	 */
	private void EndDownload() {
		try {
			// 終了コマンドは送らず、一定時間待機する
			Thread.sleep(MAX_WAIT_TIME_END_COMMAND);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * HEXファイルをバイナリデータに変換
	 * 
	 * @param binBuf
	 *            HEXデータ
	 * @return バイナリデータ
	 */
	private ArrayList<Byte> ConvertHexToBinary(byte[] binBuf) {
		ArrayList<Byte> arrBinBuf = new ArrayList<Byte>();

		int dataAddrIdx;
		int col;

		// line
		byte[] aLineBuf = new byte[LINE_BUFFER_SIZE];
		col = 0;
		int rowIdx = 0;

		// 1) read a line
		while (true) {
			aLineBuf[col++] = binBuf[rowIdx++];

			if (binBuf[rowIdx] != CARRIAGE_RETURN) {
				continue;
			}
			rowIdx += 2; // skip CR and LF
			final byte recordType = (byte) (getHexValue(aLineBuf[7]) * 16 + getHexValue(aLineBuf[8]));
			boolean isEof;
			isEof = recordType == DONE_FLAG;

			if (isEof) {
				break;
			}

			// 3) データ行のみ格納する
			if (recordType == DATA_FLAG) {
				// データ格納ロジック
				// LineのCheckSum部分は削除して、純粋にDataのみで作り上げること
				final int dataSize = getHexValue(aLineBuf[1]) * 16 + getHexValue(aLineBuf[2]);
				for (int j = 0; j < dataSize * 2; j = j + 2) {
					dataAddrIdx = getHexValue(aLineBuf[j + 9]) * 16 + getHexValue(aLineBuf[j + 10]);
					arrBinBuf.add((byte) dataAddrIdx);
				}
			}

			// 4) end process
			col = 0;
		}

		return arrBinBuf;
	}

	/**
	 * ページサイズを取得
	 * 
	 * @return Page Size
	 */
	private int GetPageSize() {
		return PAGE_SIZE;
	}

	/**
	 * [Num]から数値を取り出す
	 * 
	 * @param num
	 * @return 数値
	 */
	private byte getHexValue(byte num) {
		byte retval = (byte) (num - 0x30);
		if (retval <= 0x9) {
			return retval;
		}
		return (byte) (retval - 0x7);
	}
}
