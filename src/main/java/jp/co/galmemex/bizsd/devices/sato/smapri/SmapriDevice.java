package jp.co.galmemex.bizsd.devices.sato.smapri;

import androidx.annotation.Keep;

import java.util.Locale;

/**
 * A SATO printer reachable over Bluetooth: its name and address. Two devices are the same printer
 * when their addresses match, whatever their names and the letter case.
 */
@Keep
public class SmapriDevice {
    private String mName;
    private String mAddress;

    @Keep
    public SmapriDevice(String name, String address) {
        mName = name != null ? name : "";
        mAddress = address != null ? address : "";
    }

    public String name() {
        return mName;
    }

    public String address() {
        return mAddress;
    }

    public void setName(String name) {
        mName = name != null ? name : "";
    }

    public void setAddress(String address) {
        mAddress = address != null ? address : "";
    }

    /**
     * True when no address is set.
     */
    public boolean isEmpty() {
        return mAddress.isEmpty();
    }

    /**
     * The list row: name and address on two lines, or only the address when there is no name.
     */
    public String toLabelString() {
        return mName.isEmpty() ? mAddress : mName + "\n" + mAddress;
    }

    /**
     * The preference summary: "name(address)", or only the address when there is no name.
     */
    public String toSummaryString() {
        return mName.isEmpty() ? mAddress : mName + "(" + mAddress + ")";
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof SmapriDevice) && mAddress.equalsIgnoreCase(((SmapriDevice) o).mAddress);
    }

    @Override
    public int hashCode() {
        return mAddress.toUpperCase(Locale.ROOT).hashCode();
    }
}
