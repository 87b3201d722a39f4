/*
 * Dialog for choosing a Bluetooth printer for a SmapriBluetoothPreference. It opens on a list of
 * bonded devices, optionally filtered by name, with a trailing scan entry, and can switch one way
 * into a discovery mode that lists scan results. In bonded mode a click picks the current device,
 * which is saved on a positive close. In discovery mode a click starts pairing, and a receiver for
 * bond-state broadcasts either completes the dialog or shows a failure toast. mDeviceList is the
 * adapter's backing list, so every mode change or scan result edits it in place and then notifies
 * mAdapter.
 */
package jp.co.galmemex.bizsd.devices.sato.smapri.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceDialogFragmentCompat;

import java.util.ArrayList;
import java.util.List;

import jp.co.galmemex.bizsd.MainActivity;
import jp.co.galmemex.bizsd.devices.sato.smapri.SmapriBluetoothScanInterface;
import jp.co.galmemex.bizsd.devices.sato.smapri.SmapriDevice;
import jp.co.galmemex.bizsd.ui.BIZRootFragment;
import jp.co.galmemex.bizsd.v1.R;

public class SmapriBluetoothDialog extends PreferenceDialogFragmentCompat
        implements SmapriBluetoothScanInterface {

    /**
     * Values for mMode; only switchToDiscoverMode changes it, so the dialog never goes back from
     * discovery to the bonded list.
     */
    final int BONDED_DEVICES_LIST_MODE = 0;
    final int DISCOVER_DEVICES_MODE = 1;

    View mRootView;
    /**
     * Selection marked by the radio button and saved by onDialogClosed(true); it starts with only
     * the persisted address and gets its name in createBluetoothList.
     */
    SmapriDevice mCurrentDevice;
    /**
     * Non-null only while a pairing request is pending; it keeps the negative button from closing
     * the dialog and is the only address the bond receiver reacts to.
     */
    SmapriDevice mBondingDevice;

    BroadcastReceiver mBondingReceiver;

    ArrayList<SmapriDevice> mDeviceList;
    BluetoothDeviceAdapter mAdapter;

    int mMode = BONDED_DEVICES_LIST_MODE;

    /**
     * Loaded from preferences in initializeDeviceList and applied by isFiltered to both the bonded
     * list and scan results.
     */
    String mFilterName = "";
    boolean mIsUseFilter = false;


    /**
     * Bluetooth選択 ダイアログ生成.
     * @param key Preferenceのキー
     * @return generated instance
     */
    public static SmapriBluetoothDialog newInstance(final String key) {
        final SmapriBluetoothDialog fragment = new SmapriBluetoothDialog();
        final Bundle b = new Bundle(1);
        // ARG_KEY is the base class's argument key, which getPreference() uses to find the owning
        // preference.
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        SmapriBluetoothPreference preference = (SmapriBluetoothPreference) getPreference();
        // The second argument carries the persisted address, the same (name, address) order that
        // SmapriBluetoothPreference.updateSummary uses.
        mCurrentDevice = new SmapriDevice(
                "",
                preference.currentDevice());

        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        mRootView = inflater.inflate(R.layout.smapri_preference_bluetooth, null, false);
        TextView tv = mRootView.findViewById(R.id.btn_device_scan);
        // The same control starts discovery from bonded mode and rescans once discovery mode is
        // active.
        tv.setOnClickListener( v -> {
            if (mMode == BONDED_DEVICES_LIST_MODE) {
                switchToDiscoverMode();
            } else {
                startScanBluetooth();
            }
        });


        builder.setView(mRootView);

        // Permission checks go through the root fragment; if that fragment is not a
        // BIZRootFragment the dialog closes at once and no receiver is registered.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.root_fragment_container);
        if (!(fragment instanceof BIZRootFragment)) {
            dismiss();
            return;
        } else {
            BIZRootFragment rootFragment = (BIZRootFragment)fragment;

            String[] permission = new String[] {Manifest.permission.BLUETOOTH_CONNECT};
            // Android12(API31)以降はBLUETOOTH_CONNECT権限が必要
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !rootFragment.hasPermissions(permission)) {
                // The list is built only inside the callback, so the view stays empty until
                // permission is granted; a refusal shows a toast and dismisses.
                rootFragment.requestPermissions(permission, (result) -> {
                    if (!rootFragment.hasPermissions(permission)) {
                        Toast.makeText(getActivity(), R.string.smapri_bluetooth_need_permission, Toast.LENGTH_LONG).show();
                        dismiss();
                        return;
                    }
                    initializeDeviceList();
                });
            } else {
                initializeDeviceList();
            }
        }

        // Registered unless the dialog was closed above. onDialogClosed and onDismiss both
        // unregister, and the second call does nothing because the field is nulled.
        registerBodingReceiver();
    }

    /**
     * デバイス一覧の初期化処理.
     */
    void initializeDeviceList() {
        // Filter settings must be loaded before createBluetoothList runs, because isFiltered reads
        // them.
        mFilterName = getFilterName();
        mIsUseFilter = filterEnabled();

        ListView deviceList = mRootView.findViewById(R.id.device_list);
        ArrayList<SmapriDevice> devices = createBluetoothList();

        // createBluetoothList returns mDeviceList itself, so the adapter and the click handler
        // share one list.
        mAdapter = new BluetoothDeviceAdapter(
                getActivity(),
                R.layout.smapri_preference_bluetooth_listitem,
                devices);
        deviceList.setOnItemClickListener((parent, view, position, id) -> {
            if (mMode == BONDED_DEVICES_LIST_MODE) {
                // In bonded mode the last row is the scan entry appended by createBluetoothList;
                // with three bonded devices the size is 4, rows 0–2 select a device, and row 3
                // switches to discovery.
                if (position < mDeviceList.size()-1) {
                    mCurrentDevice = mDeviceList.get(position);
                    mAdapter.notifyDataSetChanged();
                } else if (position == mDeviceList.size()-1) {
                    switchToDiscoverMode();
                }
            } else {
                // In discovery mode every row is a scanned device, because scannedDevice appends
                // no scan entry, so any click starts pairing.
                SmapriDevice target = mDeviceList.get(position);
                requestBonding(target);
            }
        });

        deviceList.setAdapter(mAdapter);
    }

    /**
     * The scan entry and the scan button both leave the bonded list for discovery.
     */
    private void switchToDiscoverMode() {
        mMode = DISCOVER_DEVICES_MODE;
        // Clearing drops the bonded rows and the scan entry, so the list stays empty until
        // scannedDevice delivers results.
        mDeviceList.clear();
        // This also hides the OK button, so from here a device can only be chosen through a
        // successful pairing.
        showScanDeviceArea();
        startScanBluetooth();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Bluetoothデバイスをスキャンする.
     */
    private void startScanBluetooth() {
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();

            // The progress bar stays visible and the button stays disabled until
            // hideScanBluetoothProgress runs, called from finishScanning, cancelScanBluetooth or a
            // false return below.
            View progressBar = mRootView.findViewById(R.id.device_scan_progress);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            View button = mRootView.findViewById(R.id.btn_device_scan);
            if (button != null) {
                button.setEnabled(false);
            }

            // Passes this dialog as the callback that receives scannedDevice and finishScanning; a
            // false return restores the controls at once.
            if (!mainActivity.getExecContainer().getSmapri().scanBluetoothDevice(this)) {
                hideScanBluetoothProgress();
            };
        }
    }

    /**
     * Bluetoothデバイスリストの作成.
     * @return ArrayList<SmapriDevice>
     */
    private ArrayList<SmapriDevice> createBluetoothList() {
        String prefKey = getPreference().getKey();
        // 一旦SharedPreferencesに保存している値を設定
        if (mCurrentDevice.isEmpty()) {
            SharedPreferences sp = getPreference().getSharedPreferences();
            mCurrentDevice.setAddress(sp.getString(prefKey, ""));
        }

        SmapriDevice[] devices = null ;
        if (getActivity() instanceof MainActivity) {
            devices = ((MainActivity) getActivity()).getExecContainer().getSmapri().getBondedBluetoothDevices();
        }

        // isFound records whether the saved device is still bonded; a match copies the bonded name
        // into mCurrentDevice even when the filter hides that row.
        boolean isFound = false;
        mDeviceList = new ArrayList<SmapriDevice>();
        if (devices != null) {
            for (SmapriDevice dev : devices) {
                if (isFiltered(dev.name())) {
                    mDeviceList.add(dev);
                }
                if (dev.equals(mCurrentDevice)) {
                    isFound = true;
                    mCurrentDevice.setName(dev.name());
                }
            }
        }
        // A saved device that is not among the bonded ones is still listed, with the unbonded
        // label, so the selection stays visible: bonded rows, then the saved device, then the scan
        // entry.
        if (!isFound && !mCurrentDevice.isEmpty()) {
            mCurrentDevice.setName(
                    getString(R.string.smapri_unbonded_bluetooth));
            mDeviceList.add(mCurrentDevice);
        }
        // Trailing scan row; the click handler relies on it being last.
        mDeviceList.add(new SmapriDevice("",
                getString(R.string.smapri_scan_bluetooth)));
        return mDeviceList;
    }

    /**
     * Bluetooth接続デバイスのフィルタした結果の返却.
     * @param deviceName Bluetooth名
     * @return boolean
     */
    private boolean isFiltered(final String deviceName) {
        // フィルタリング無効は true
        if (!mIsUseFilter) {
            return true;
        }

        // Case-sensitive substring match: with filter "SATO", a name like "SATO CT4" passes but
        // "sato" does not, and an empty filter lets every name through.
        return deviceName.contains(mFilterName);
    }

    /**
     * Bluetooth接続デバイスのフィルタを使用可否フラグ情報.
     * @return boolean フィルタ有効の場合 true、無効の場合は false
     */
    private boolean filterEnabled() {
        SharedPreferences sp = getPreference().getSharedPreferences();
        // Filtering is off unless this flag is stored as true.
        return sp.getBoolean(
                "smapri.printer.bluetooth.use.filter",
                false);
    }

    /**
     * Bluetooth接続デバイスのフィルタに使用する文字列情報.
     * @return String フィルタ文字列
     */
    private String getFilterName() {
        SharedPreferences sp = getPreference().getSharedPreferences();
        // This default only matters when filterEnabled returns true.
        String defaultFilter = "SATO";
        return sp.getString(
                "smapri.printer.bluetooth.filter",
                defaultFilter);
    }


    /**
     * ペアリングリクエスト.
     * @param device SmapriDeviceData
     */
    private void requestBonding(SmapriDevice device) {
        if (getActivity() instanceof MainActivity) {
            // Stored before the request so the bond receiver can match the broadcast's address
            // against it.
            mBondingDevice = device;
            // Outside touches cannot close the dialog while pairing is pending; both outcome
            // handlers turn this back on.
            getDialog().setCanceledOnTouchOutside(false);

            MainActivity mainActivity = (MainActivity) getActivity();
            String strPin = "";
            SharedPreferences sp = getPreference().getSharedPreferences();
            boolean isAutoPairing =
                    sp.getBoolean(
                            "smapri.printer.bluetooth.auto.pairing", false);
            // A PIN is sent only when auto-pairing is enabled; otherwise the empty string is
            // passed.
            if (isAutoPairing) {
                strPin = sp.getString(
                        "smapri.printer.bluetooth.pin", "");
            }
            mainActivity.getExecContainer().getSmapri().bondBluetoothDevice(this, mBondingDevice.address(), strPin);
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // スキャン中であれば中断する
        cancelScanBluetooth();

        // The device is written only on a positive result and only if the change listener accepts
        // it; succeededRequestBonding also calls this method directly with true.
        if (positiveResult) {
            SmapriBluetoothPreference preference = (SmapriBluetoothPreference) getPreference();
            if (preference.callChangeListener(mCurrentDevice)) {
                preference.saveValue(mCurrentDevice);
            }
        }
        unregisterBondingReceiver();
    }

    /**
     * ダイアログ終了時に呼び出される.
     * @param dialog DialogInterface
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Repeats scan cancellation and receiver cleanup on every dismissal, including the
        // dismiss() calls made inside this class.
        cancelScanBluetooth();
        unregisterBondingReceiver();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Dialog buttons can be fetched only once the dialog exists, so the listener is replaced
        // here rather than in onPrepareDialogBuilder.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // Cancel does nothing while a pairing request is pending; once mBondingDevice is null
            // again it dismisses as usual.
            negativeButton.setOnClickListener( v -> {
               if (mBondingDevice == null) {
                   dismiss();
               }
            });
        }
    }

    /**
     * BroadcastReceiver 登録(ペアリング).
     */
    private void registerBodingReceiver() {
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            mBondingReceiver = new BroadcastReceiver() {
                @SuppressLint("MissingPermission")
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Missing extras default to -1, which matches no bond state.
                    final int prevState =
                            intent.getIntExtra(
                                    BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                                    -1);
                    final int newState =
                            intent.getIntExtra(
                                    BluetoothDevice.EXTRA_BOND_STATE, -1);
                    final BluetoothDevice device =
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String deviceAddr = device.getAddress();

                    // Ignores broadcasts for other devices and any that arrive with no pairing
                    // pending; addresses must match exactly.
                    if (mBondingDevice != null && mBondingDevice.address().equals(deviceAddr)) {
                        // Acts only when leaving BOND_BONDING: BONDING→BONDED succeeds,
                        // BONDING→NONE fails, and NONE→BONDING is ignored.
                        if (prevState == BluetoothDevice.BOND_BONDING && newState != BluetoothDevice.BOND_BONDING) {
                            if (newState== BluetoothDevice.BOND_BONDED) {
                                // 成功
                                succeededRequestBonding();
                            } else {
                                // 失敗
                                failedRequestBonding();
                            }

                        }
                    }
                }
            };
            mainActivity.registerReceiver(mBondingReceiver, filter);
        }
    }

    /**
     * BroadcastReceiver 解除(ペアリング).
     */
    private void unregisterBondingReceiver() {
        // This guard makes repeat calls, or calls when nothing was registered, do nothing.
        if ((mBondingReceiver != null) && (getActivity() instanceof MainActivity)) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.unregisterReceiver(mBondingReceiver);
        }
        mBondingReceiver = null;
    }

    /**
     * スキャン対象デバイスラベルの表示.
     */
    void showScanDeviceArea() {
        View searchArea = mRootView.findViewById(R.id.device_scan_area);
        if (searchArea != null) {
            searchArea.setVisibility(View.VISIBLE);
        }

        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Hiding the positive button leaves pairing as the only way to commit a device in
            // discovery mode.
            okButton.setVisibility(View.GONE);
        }
    }

    /**
     * スキャン完了時のインジケータの表示/非表示.
     */
    void hideScanBluetoothProgress() {
        View progressBar = mRootView.findViewById(R.id.device_scan_progress);
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        View button = mRootView.findViewById(R.id.btn_device_scan);
        if (button != null) {
            button.setEnabled(true);
        }
    }

    /**
     * スキャンを中断する.
     */
    void cancelScanBluetooth() {
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            SharedPreferences sp = getPreference().getSharedPreferences();
            String strPin = sp.getString(
                    "smapri.printer.bluetooth.pin", "");
            mainActivity.getExecContainer().getSmapri().cancelScanBluetoothDevice();
        }
        // The controls are restored even when there is no MainActivity to cancel the scan through.
        hideScanBluetoothProgress();
    }

    @Override
    public void scannedDevice(SmapriDevice[] devices) {
        // Each callback replaces the whole list with its filtered results instead of appending, so
        // the rows always show the latest delivery.
        mDeviceList.clear();
        if (devices != null) {
            for (SmapriDevice device : devices) {
                if (isFiltered(device.name())) {
                    mDeviceList.add(device);
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void finishScanning() {
        hideScanBluetoothProgress();
    }

    /**
     * ペアリング成功時の処理.
     */
    public void succeededRequestBonding() {
        // The bonded device becomes the selection and is saved through onDialogClosed(true) before
        // closing; clearing mBondingDevice also lets the negative button dismiss again.
        getDialog().setCanceledOnTouchOutside(true);
        mCurrentDevice = mBondingDevice;
        mBondingDevice = null;
        onDialogClosed(true);
        dismiss();
    }

    /**
     * ペアリング失敗時の処理.
     */
    @Override
    public void failedRequestBonding() {
        // The dialog stays open in discovery mode after a failure, so another device can be
        // picked.
        mBondingDevice = null;
        getDialog().setCanceledOnTouchOutside(true);
        Toast.makeText(getActivity(), R.string.smapri_failed_bond_bluetooth, Toast.LENGTH_LONG).show();
    }

    /**
     * アダプタデータ.
     */
    class ViewHolder {
        /**
         * Stored in each row's tag so recycled rows skip findViewById.
         */
        public TextView mAddress;
        public RadioButton mSelected;
    }

    /**
     * Bluetooth デバイスアダプタ.
     */
    class BluetoothDeviceAdapter extends ArrayAdapter<SmapriDevice> {

        int mResource;
        LayoutInflater mInflater;

        public BluetoothDeviceAdapter(@NonNull Context context, int resource, @NonNull List<SmapriDevice> objects) {
            super(context, resource, objects);
            mResource = resource;
            mInflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(mResource, parent, false);

                holder = new ViewHolder();
                holder.mAddress = convertView.findViewById(R.id.device_address);
                holder.mSelected = convertView.findViewById(R.id.selected_device);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            SmapriDevice device = getItem(position);
            holder.mAddress.setText(device.toLabelString());
            // In bonded mode the radio button is checked on the row equal to mCurrentDevice; in
            // discovery mode it is hidden.
            if (mMode == BONDED_DEVICES_LIST_MODE) {
                boolean isCurrent = mCurrentDevice.equals(device);
                holder.mSelected.setChecked(isCurrent);

            } else {
                holder.mSelected.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
