package pelvatia.kdc.sdk;

import java.util.ArrayList;

/**
 * Holds the active settings in a list. add skips settings already present, and add, exist and
 * remove lock this instance.
 */
class KDCReaderSettingManager
{
    enum Setting
    {
        ACTIVATED, AUTO_CONNECTION_MODE, AUTO_USB_RECONNECTION, REINITIALIZATION_PROCESS, AUTO_BLE_RECONNECTION;
    }

    private ArrayList<Setting> settings;

    KDCReaderSettingManager()
    {
        settings = new ArrayList<Setting>();
    }

    synchronized void add(Setting setting)
    {
        if(!exist(setting))
            settings.add(setting);
    }

    synchronized void remove(Setting setting)
    {
        settings.remove(setting);
    }

    synchronized boolean exist(Setting setting)
    {
        return settings.contains(setting);
    }
}
