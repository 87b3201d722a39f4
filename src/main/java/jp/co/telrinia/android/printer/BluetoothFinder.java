/*
 * Finds nearby Bluetooth devices by registering a broadcast receiver for device-found and
 * discovery-finished events and then starting adapter discovery. discover clears the result set,
 * registers the receiver and stores the listener. The receiver adds each address not already seen
 * and reports it through onDiscover; on finish it unregisters itself and calls onFinish. cancel
 * unregisters, stops a running discovery and calls onCancel. The receiver, result set and listener
 * are shared state, touched only under the instance lock.
 */
package jp.co.telrinia.android.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

/**
 *
 * BluetoothFinder は、Bluetooth 接続可能なプリンターを検索します。<br>
 * <br>
 * 使用方法：<br>
 * <br>
 * 1. {@link #discover(OnDiscoverListener)} を呼び出す<br>
 * 2. {@link OnDiscoverListener} によりデバイスを受け取る<br>
 * 3. 必要に応じて {@link #cancel()} を呼び出す<br>
 * <br>
 */
public class BluetoothFinder {
	private Context mContext;
	/**
	 * Ordered by address through the comparator; the same set object is returned by
	 * getDiscoveredDevices and cleared by each discover, so a caller's reference changes as
	 * scanning goes on.
	 */
	private TreeSet<BluetoothDevice> mFoundDevices;
	private BroadcastReceiver mReceiver;
	private OnDiscoverListener mOnDiscoverListener;

	/**
	 * <strong>コンストラクター</strong><br>
	 * <br>
	 * BluetoothFinder のインスタンスを新規に作成します。
	 * @param context アプリケーションコンテキスト.
	 */
	public BluetoothFinder(Context context) {
		mContext = context;
		Comparator<BluetoothDevice> comparator = new Comparator<BluetoothDevice>() {
			@Override
			public int compare(BluetoothDevice bd1, BluetoothDevice bd2) {
				// Two devices with equal addresses compare as 0, so the TreeSet keeps only the
				// first one added.
				return bd1.getAddress().compareTo(bd2.getAddress());
			}
		};
		mFoundDevices = new TreeSet<BluetoothDevice>(comparator);
		mOnDiscoverListener = null;
	}

	/**
	 * <strong>掃引開始</strong><br>
	 * <br>
	 * Bluetooth 接続可能なデバイスを検索します。<br>
	 * 検索結果は {@link OnDiscoverListener#onDiscover(BluetoothDevice)} により通知されます。<br>
	 * <br>
	 * @param listener デバイスの通知を受け取る {@link OnDiscoverListener}.
	 * @return デバイス検索が正常に開始できれば true, 失敗したら false.
	 */
	public synchronized boolean discover(OnDiscoverListener listener) {
		if (mContext == null)
			return false;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A missing adapter counts as not discovering; startDiscovery below is then skipped and
		// discover returns false.
		boolean isDiscovering = adapter == null ? false : adapter.isDiscovering();
		if (isDiscovering) {
			// 既に掃引中の場合
			return false;
		}
		// Cleared before the receiver is registered, so results from an earlier scan never mix
		// with this one.
		mFoundDevices.clear();
		
		// Reuses the receiver still held in mReceiver if there is one, otherwise creates a new
		// one.
		BroadcastReceiver receiver = getReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		mContext.registerReceiver(receiver, filter);

		// Set before startDiscovery so that a device broadcast arriving right after the start
		// finds the listener.
		mOnDiscoverListener = listener;
		boolean success = adapter != null ? adapter.startDiscovery() : false;
		// Undoing the registration and clearing mReceiver lets a later discover build a fresh
		// receiver and leaves cancel nothing to unregister.
		if (!success) {
			mOnDiscoverListener = null;
			mContext.unregisterReceiver(receiver);
			mReceiver = null;
		}
		return success;
	}

	/**
	 * <strong>デバイスリスト取得</strong><br>
	 * <br>
	 * 直近の {@link #discover(OnDiscoverListener)} で検査されたデバイスリストを取得します。
	 * @return BluetoothDevice の Set.
	 */
	public synchronized Set<BluetoothDevice> getDiscoveredDevices() {
		return mFoundDevices;
	}

	/**
	 * <strong>掃引キャンセル</strong><br>
	 * <br>
	 * Bluetooth デバイス検索をキャンセルします。<br>
	 * <br>
	 * 
	 */
	public synchronized void cancel() {
		// mReceiver is non-null only while a registration is active, so a repeated cancel, or a
		// cancel after the finish event, does not unregister twice.
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// onCancel fires only if discovery was still running; otherwise the listener is simply
			// dropped at the end.
			if (adapter != null && adapter.isDiscovering()) {
				adapter.cancelDiscovery();
				if (mOnDiscoverListener != null) {
					mOnDiscoverListener.onCancel();
				}
			}
		}
		mOnDiscoverListener = null;
	}

	/**
	 * <strong>掃引状態</strong><br>
	 * <br>
	 * デバイスを検索中か否かを判断します。<br>
	 * <br>
	 * @return デバイスを検索中の場合 true, 検索中でない場合 false.
	 */
	public boolean isDiscovering() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter == null ? false : adapter.isDiscovering();
	}

	/**
	 * <strong>ペアリング済みデバイス取得</strong><br>
	 * <br>
	 * ペアリング済デバイスの一覧を取得します。<br>
	 * <br>
	 * @return 接続可能な BluetoothDevice の Set.
	 */
	public static Set<BluetoothDevice> getBondedDevices() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter == null ? new TreeSet<BluetoothDevice>() : adapter.getBondedDevices();
	}

	private BroadcastReceiver getReceiver() {
		if (mReceiver == null) {
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					synchronized (BluetoothFinder.this) {
						// A receiver already unregistered by cancel or replaced ignores late broadcasts.
						if (mReceiver != this)
							return;
						String action = intent.getAction();
						if (BluetoothDevice.ACTION_FOUND.equals(action)) {
							BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
							String address = device.getAddress();
							boolean exists = false;
							// Checking the address first makes onDiscover fire once per address
							// even when the same device is broadcast again.
							for (BluetoothDevice d : mFoundDevices) {
								if (address.equals(d.getAddress())) {
									exists = true;
									break;
								}
							}
							if (!exists) {
								mFoundDevices.add(device);
								if (mOnDiscoverListener != null) {
									mOnDiscoverListener.onDiscover(device);
								}
							}
						} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
							// Unregistering here ends the scan without cancel; clearing mReceiver
							// makes any later broadcast to this receiver return early.
							mContext.unregisterReceiver(this);
							mReceiver = null;
							if (mOnDiscoverListener != null) {
								mOnDiscoverListener.onFinish();
							}
							mOnDiscoverListener = null;
						}
					}
				}
			};
		}
		return mReceiver;
	}
}
