/*
 * Preference that persists the chosen Bluetooth printer's address as a string and shows it in the
 * summary. The dialog reads currentDevice to seed its selection and calls saveValue on a positive
 * close. mOldDevice mirrors the last persisted address, so saveValue writes only when the address
 * changes. updateSummary finds a display name among the bonded devices when none is given.
 */
package jp.co.galmemex.bizsd.devices.sato.smapri.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.DialogPreference;

import jp.co.galmemex.bizsd.MainActivity;
import jp.co.galmemex.bizsd.devices.sato.smapri.SmapriDevice;
import jp.co.galmemex.bizsd.v1.R;

public class SmapriBluetoothPreference extends DialogPreference {

    /**
     * Last persisted address, set by onSetInitialValue and saveValue and compared against new
     * addresses to skip redundant writes.
     */
    String mOldDevice = "";

    public SmapriBluetoothPreference(@NonNull Context context) {
        super(context);
    }

    public SmapriBluetoothPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SmapriBluetoothPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SmapriBluetoothPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Only this constructor sets a widget layout; the other three keep the base class default.
        setWidgetLayoutResource(R.layout.smapri_preference_bluetooth);
    }

    /**
     * Preference のデフォルト値取得.
     * @param a The set of attributes.
     * @param index The index of the default value attribute.
     * @return String デフォルト値
     */
    @Nullable
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default value attribute is read as a plain address string.
        return a.getString(index);
    }

    /**
     *  Preference のデバイス名の表示登録(表示の更新).
     * @param defaultValue the default value for this Preference.
     */
    @Override
    protected void onSetInitialValue(@Nullable Object defaultValue) {
        // Uses the persisted address, or the XML default when nothing is stored; no name is
        // passed, so updateSummary looks it up.
        final String name = getPersistedString((String)defaultValue);
        mOldDevice = name;
        updateSummary(mOldDevice, null);
    }

    public String currentDevice() {
        // Returns "" when nothing has been persisted.
        return getPersistedString("");
    }

    public void saveValue(SmapriDevice device) {
        final String newAddr = device.address();
        final String newDeviceName = device.name();
        // Persists and calls notifyChanged only when the address differs; the summary is refreshed
        // either way, so a new name still shows.
        if (!mOldDevice.equals(newAddr)) {
            persistString(newAddr);
            notifyChanged();
            mOldDevice = newAddr;
        }
        updateSummary(mOldDevice, newDeviceName);
    }

    /**
     * Preference の表示更新.
     * @param address String bluetoothdevice address.
     * @param name String bluetoothdevice name.
     */
    @SuppressLint("MissingPermission")
    private void updateSummary(final String address, final String name) {
        // With no address the summary is blank.
        if (address.isEmpty()) {
            setSummary("");
        } else {

            String deviceName = name;
            // Outside MainActivity no lookup happens, and a null name reaches the summary
            // unchanged.
            if (getContext() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getContext();
                SharedPreferences pref = mainActivity.getPreferences(Context.MODE_PRIVATE);

                // A null name triggers a case-insensitive address search of the bonded devices; if
                // several match, the last one wins, and no match falls back to the unbonded label.
                if (deviceName == null) {
                    SmapriDevice[] devices = mainActivity.getExecContainer().getSmapri().getBondedBluetoothDevices();
                    // アドレスと一致する名前の取得
                    if (devices != null) {
                        for (SmapriDevice dev : devices) {
                            if (dev.address().equalsIgnoreCase(address)) {
                                deviceName = dev.name();
                            }
                        }
                    }
                    if (deviceName == null) {
                        deviceName = mainActivity.getResources().getString(R.string.smapri_unbonded_bluetooth);
                    }
                }
            }
            setSummary(
                    new SmapriDevice(
                            deviceName,
                            address).toSummaryString());
        }
    }
}
