/*
 * Wraps a Bluetooth or USB device object with string tags for its transport type and subtype, a
 * deviceName and a kdcName, and carries all five across process boundaries as a Parcelable. The
 * public constructor classifies the device by its runtime class. The three-argument constructor
 * takes the tags as given, and package-private setters let other SDK code adjust them later.
 * Serialization goes through one Bundle, so writeToParcel and the Parcel constructor must use the
 * same keys.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class KDCDevice<T extends Parcelable> implements Parcelable {
    private static final String TAG = "KDCDevice";
    private T device;
    private String type;
    private String subtype;
    private String deviceName;
    private String kdcName;
    public static final Creator<KDCDevice> CREATOR = new Creator<KDCDevice>() {
        @Override
        public KDCDevice createFromParcel(Parcel in) {
            return new KDCDevice(in);
        }

        @Override
        public KDCDevice[] newArray(int size) {
            return new KDCDevice[size];
        }
    };

    KDCDevice() {
        this.type = Type.UNKNOWN;
        this.subtype = Subtype.UNKNOWN;
    }

    /**
     * Values read from the bundle replace the UNKNOWN defaults set first; Bundle.getString yields
     * null for a missing key, so an absent tag comes back null rather than UNKNOWN.
     */
    protected KDCDevice(Parcel source) {
        this.type = Type.UNKNOWN;
        this.subtype = Subtype.UNKNOWN;

        // This class's loader is passed to readBundle so the nested device Parcelable can be
        // instantiated when getParcelable unpacks it.
        Bundle sourceBundle = source.readBundle(getClass().getClassLoader());
        this.type = sourceBundle.getString("type");
        this.subtype = sourceBundle.getString("subtype");
        this.deviceName = sourceBundle.getString("deviceName");
        this.kdcName = sourceBundle.getString("kdcName");
        this.device = sourceBundle.getParcelable("device");
    }

    /**
     * The type is decided by the argument's runtime class. Any other Parcelable leaves both tags
     * UNKNOWN and the device and both names null, because the device is stored only inside the two
     * branches.
     */
    public KDCDevice(T bluetoothDeviceOrUSBDevice) {
        this.type = Type.UNKNOWN;
        this.subtype = Subtype.UNKNOWN;

        if (bluetoothDeviceOrUSBDevice instanceof BluetoothDevice) {
            BluetoothDevice btDevice = (BluetoothDevice) bluetoothDeviceOrUSBDevice;
            this.type = Type.BLUETOOTH;
            this.device = bluetoothDeviceOrUSBDevice;
            this.deviceName = btDevice.getName();
            this.kdcName = btDevice.getName();
            // CLASSIC is the default: LE or DUAL becomes SMART, as does an unreported type that
            // the classic check rejects, while DEVICE_TYPE_CLASSIC has no case and keeps CLASSIC.
            this.subtype = Subtype.BLUETOOTH_CLASSIC;

            int btType = btDevice.getType();
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_DEVICE, TAG, "Bluetooth Type: " + btType);
            switch (btDevice.getType()) {
                case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                    // Type not reported: decide by the device itself
                    if (!KDCBluetoothConnection.isClassicDevice(btDevice)) {
                        this.subtype = Subtype.BLUETOOTH_SMART;
                    }
                    break;
                case BluetoothDevice.DEVICE_TYPE_LE:
                case BluetoothDevice.DEVICE_TYPE_DUAL:
                    this.subtype = Subtype.BLUETOOTH_SMART;
                    break;
            }
        } else if (bluetoothDeviceOrUSBDevice instanceof UsbDevice) {
            UsbDevice usbDevice = (UsbDevice) bluetoothDeviceOrUSBDevice;
            this.type = Type.USB;
            this.subtype = Subtype.USB_DEVICE;
            this.device = bluetoothDeviceOrUSBDevice;
            // For USB only deviceName is filled, from UsbDevice.getDeviceName; kdcName stays null.
            this.deviceName = usbDevice.getDeviceName();
        }
    }

    /**
     * Tags are stored unchecked, so any type can be paired with any subtype; names are derived
     * from the device the same way setDevice does it.
     */
    public KDCDevice(String type, String subtype, T device) {
        this.type = type;
        this.subtype = subtype;
        this.device = device;
        if (device instanceof BluetoothDevice) {
            BluetoothDevice btDevice = (BluetoothDevice) device;
            deviceName = btDevice.getName();
            kdcName = btDevice.getName();
        } else if (device instanceof UsbDevice) {
            deviceName = ((UsbDevice) device).getDeviceName();
        }
    }

    public static class Type {
        public static final String BLUETOOTH = "BLUETOOTH";
        public static final String USB = "USB";
        public static final String UNKNOWN = "UNKNOWN";
    }

    /**
     * Tags are plain strings compared by value; the Subtype values differ from their constant
     * names, and it is these values that writeToParcel stores.
     */
    public static class Subtype {
        public static final String BLUETOOTH_SMART = "SMART";
        public static final String BLUETOOTH_CLASSIC = "CLASSIC";
        public static final String USB_DEVICE = "USBDEVICE";
        public static final String UNKNOWN = "UNKNOWN";
    }

    public String GetType() {
        return type;
    }

    public String GetSubType() {
        return subtype;
    }

    public String GetDeviceName() {
        return deviceName;
    }

    public String GetKdcName() {
        return kdcName;
    }

    public T GetDevice() {
        return device;
    }

    void setType(String type) {
        this.type = type;
    }

    void setSubType(String subType) {
        this.subtype = subType;
    }

    void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    void setKdcName(String kdcName) {
        this.kdcName = kdcName;
    }

    /**
     * Replacing the device also refreshes the names; for a device of neither class the previous
     * deviceName and kdcName remain.
     */
    void setDevice(T device) {
        this.device = device;
        if (device instanceof BluetoothDevice) {
            BluetoothDevice btDevice = (BluetoothDevice) device;
            deviceName = btDevice.getName();
            kdcName = btDevice.getName();
        } else if (device instanceof UsbDevice) {
            deviceName = ((UsbDevice) device).getDeviceName();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * All fields go into one keyed Bundle, so write order does not matter, but the key strings
     * must match the Parcel constructor exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString("type", this.type);
        bundle.putString("subtype", this.subtype);
        bundle.putString("deviceName", this.deviceName);
        bundle.putString("kdcName", this.kdcName);
        bundle.putParcelable("device", this.device);

        dest.writeBundle(bundle);
    }
}
