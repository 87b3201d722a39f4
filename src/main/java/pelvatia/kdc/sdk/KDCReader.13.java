/*
 * Sends commands to a KDC reader and passes the data it returns to registered listeners. Each
 * public POS method first passes checkExecCondition, then packs a big-endian byte payload behind a
 * two-byte command code and returns the result code from execCommand or execDownloadCommand.
 * Incoming data is delivered on short-lived threads. Each of these calls one listener and then
 * sets the reader's event flag, and GetStoredDataSingleThread clears that flag before every record
 * request and polls it to pace its loop. UsbActionThread reconnects after a USB attach or detach,
 * and ConfigThread configures a fresh connection, reports states 7 then 3 or 8, and on success
 * signals connCond.
 */
package pelvatia.kdc.sdk;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives connection, scan, error and agent callbacks from the connection layer. The worker
 * thread classes below hold it only through a WeakReference, so a running thread does not keep it
 * alive.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener {
    /**
     * Lock and condition that ConfigThread passes to sendSignal once a connection has been
     * configured, so code waiting on connCond under connLock can go on.
     */
    private final ReentrantLock connLock = new ReentrantLock();
    private final Condition     connCond = connLock.newCondition();
    /**
     * Holds reader flags such as ACTIVATED and AUTO_BLE_RECONNECTION; the command methods refuse
     * to run until ACTIVATED is present.
     */
    private final KDCReaderSettingManager settingManager = new KDCReaderSettingManager();

    private KDCConnectionAgent connectionAgent;
    private KDCBarcodeDataReceivedListener barcodeDataReceivedListener;
    /**
     * Cleared by BarcodeDataThread whenever barcode data arrives.
     */
    private boolean bIsSoftwareTrigger;
    /**
     * Read by ConfigThread after configureKDCReader succeeds, to name a USB device that has no
     * name yet.
     */
    private KDCDeviceInfo   kdcDeviceInfo;
    private KDCDataReceivedListener dataReceivedListener;
    private KDCErrorListener        kdcErrorListener;
    private KDCGPSDataReceivedListener          gpsDataReceivedListener;
    private KDCMSRDataReceivedListener          msrDataReceivedListener;
    private KDCNFCDataReceivedListener          nfcDataReceivedListener;
    private KPOSDataReceivedListener         posDataReceivedListener;

    /**
     * Shows a four-line message on the POS display.
     * @param strTxtValueL1 : first line text
     * @param strTxtValueL2 : second line text
     * @param strTxtValueL3 : third line text
     * @param strTxtValueL4 : fourth line text
     * @param locale : text locale, English if null
     * @param uiTranstimeoutSec : UI transaction timeout
     * @return Result Code
     */
    public int SetDisplayMessage_POS(String strTxtValueL1, String strTxtValueL2, String strTxtValueL3, String strTxtValueL4, KPOSConstants.KPOSLocale locale, short uiTranstimeoutSec) {
        int iResultCode = 0;
        // Returns 3 while the connection agent is busy or 5 while the reader is not activated,
        // before any argument is looked at.
        if ((iResultCode = checkExecCondition()) != 0) {
            return iResultCode;
        }

        if (locale == null) {
            locale = KPOSConstants.KPOSLocale.ENGLISH;
        }

        // Payload layout is a 2-byte timeout, a 1-byte locale id, then the four lines; 59 minus 3
        // leaves 56 bytes for the lines, and any byte setMessageParam does not write stays zero.
        int iOffset = 0;
        byte[] btArrPayload = new byte[59];

        // The timeout goes high byte first, so 30 seconds (0x001E) becomes 0x00 then 0x1E.
        btArrPayload[iOffset++] = (byte) ((uiTranstimeoutSec >> 8) & 0xff);
        btArrPayload[iOffset++] = (byte) (uiTranstimeoutSec & 0xff);
        btArrPayload[iOffset++] = locale.getId();

        // Each call returns the offset just past the line it wrote, so the four calls must run in
        // this order; the last result is dropped because nothing follows the fourth line.
        iOffset = setMessageParam(strTxtValueL1, 0, btArrPayload, iOffset, locale);
        iOffset = setMessageParam(strTxtValueL2, 0, btArrPayload, iOffset, locale);
        iOffset = setMessageParam(strTxtValueL3, 0, btArrPayload, iOffset, locale);
        setMessageParam(strTxtValueL4, 0, btArrPayload, iOffset, locale);

        // Command code 0x5202 is turned into two bytes by KDCConverter.To2ByteArray and sent
        // together with the payload.
        return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x5202), btArrPayload)).getResultCode();
    }

    /**
     * Shows a POS display message given as four values and reads from the keypad.
     * @param uiL1Value : first line value
     * @param uiL2Value : second line value
     * @param uiL3Value : third line value
     * @param uiL4Value : fourth line value
     * @param enEncodingType : text locale, English if null
     * @param cCallBackRequest : 0 or 1
     * @param nKeyPadDisplayType : keypad display type flag
     * @param nMinimumKeyCount : minimum key count (1~4)
     * @param printParameter : alignment
     * @param nMaximumKeyCount : maximum key count (1~13)
     * @param uiTransTimeout : UI transaction timeout
     * @return Result Code
     */
    public int SetDisplayMessageAndReadKeypad_POS(short uiL1Value, short uiL2Value, short uiL3Value, short uiL4Value, KPOSConstants.KPOSLocale enEncodingType, short cCallBackRequest, boolean nKeyPadDisplayType, short nMinimumKeyCount, KPOSConstants.KPOSAlign printParameter, short nMaximumKeyCount, short uiTransTimeout) {
        int iResultCode = 0;
        if ((iResultCode = checkExecCondition()) != 0) {
            return iResultCode;
        }

        if (enEncodingType == null) {
            enEncodingType = KPOSConstants.KPOSLocale.ENGLISH;
        }

        // 514 is returned for any argument outside its range; a callback request other than 0 or 1
        // fails here.
        if (cCallBackRequest != 0 && cCallBackRequest != 1)
            return 514;

        // The two key counts are checked separately, so a minimum larger than the maximum, such as
        // 4 and 2, is still accepted.
        if (nMinimumKeyCount < 1 || nMinimumKeyCount > 4 || nMaximumKeyCount < 1 || nMaximumKeyCount > 13)
            return 514;

        int iOffset = 0;
        // Fixed layout of timeout (2), locale id (1), four 2-byte line values (8), then callback,
        // keypad type, minimum count, alignment and maximum count (5), giving 3 + 8 + 5 = 16
        // bytes.
        byte[] btArrPayload = new byte[16];

        btArrPayload[iOffset++] = (byte) ((uiTransTimeout >> 8) & 0xff);
        btArrPayload[iOffset++] = (byte) (uiTransTimeout & 0xff);
        btArrPayload[iOffset++] = enEncodingType.getId();
        // Each line value is written high byte first, like the timeout.
        btArrPayload[iOffset++] = (byte) ((uiL1Value >> 8) & 0xff);
        btArrPayload[iOffset++] = (byte) (uiL1Value & 0xff);
        btArrPayload[iOffset++] = (byte) ((uiL2Value >> 8) & 0xff);
        btArrPayload[iOffset++] = (byte) (uiL2Value & 0xff);
        btArrPayload[iOffset++] = (byte) ((uiL3Value >> 8) & 0xff);
        btArrPayload[iOffset++] = (byte) (uiL3Value & 0xff);
        btArrPayload[iOffset++] = (byte) ((uiL4Value >> 8) & 0xff);
        btArrPayload[iOffset++] = (byte) (uiL4Value & 0xff);
        btArrPayload[iOffset++] = (byte) (cCallBackRequest & 0xff);
        btArrPayload[iOffset++] = (byte) (nKeyPadDisplayType ? 1 : 0);
        btArrPayload[iOffset++] = (byte) (nMinimumKeyCount & 0xff);
        // printParameter must be non-null, since its value() is read directly and it gets no
        // default the way the locale does.
        btArrPayload[iOffset++] = printParameter.value();
        btArrPayload[iOffset++] = (byte) (nMaximumKeyCount & 0xff);

        return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x5203), btArrPayload)).getResultCode();
    }

    /**
     * Shows a four-line message on the POS display and reads from the keypad.
     * @param strTxtValueL1 : first line text
     * @param strTxtValueL2 : second line text
     * @param strTxtValueL3 : third line text
     * @param strTxtValueL4 : fourth line text
     * @param enEncodingType : text locale, English if null
     * @param cCallBackRequest : 0 or 1
     * @param nKeyPadDisplayType : keypad display type flag
     * @param nMinimumKeyCount : minimum key count (1~4)
     * @param printParameter : alignment
     * @param nMaximumKeyCount : maximum key count (1~13)
     * @param uiTransTimeout : UI transaction timeout
     * @return Result Code
     */
    public int SetDisplayMessageAndReadKeypad_POS(String strTxtValueL1, String strTxtValueL2, String strTxtValueL3, String strTxtValueL4, KPOSConstants.KPOSLocale enEncodingType, short cCallBackRequest, boolean nKeyPadDisplayType, short nMinimumKeyCount, KPOSConstants.KPOSAlign printParameter, short nMaximumKeyCount, short uiTransTimeout) {
        int iResultCode = 0;
        if ((iResultCode = checkExecCondition()) != 0) {
            return iResultCode;
        }

        if (enEncodingType == null) {
            enEncodingType = KPOSConstants.KPOSLocale.ENGLISH;
        }

        if (cCallBackRequest != 0 && cCallBackRequest != 1)
            return 514;

        if (nMinimumKeyCount < 1 || nMinimumKeyCount > 4 || nMaximumKeyCount < 1 || nMaximumKeyCount > 13)
            return 514;

        int iOffset = 0;
        // The 3-byte header and the 5 trailing keypad bytes leave 64 - 8 = 56 bytes for the four
        // text lines, the same line space as SetDisplayMessage_POS.
        byte[] btArrPayload = new byte[64];

        btArrPayload[iOffset++] = (byte) ((uiTransTimeout >> 8) & 0xff);
        btArrPayload[iOffset++] = (byte) (uiTransTimeout & 0xff);
        btArrPayload[iOffset++] = enEncodingType.getId();

        iOffset = setMessageParam(strTxtValueL1, 0, btArrPayload, iOffset, enEncodingType);
        iOffset = setMessageParam(strTxtValueL2, 0, btArrPayload, iOffset, enEncodingType);
        iOffset = setMessageParam(strTxtValueL3, 0, btArrPayload, iOffset, enEncodingType);
        iOffset = setMessageParam(strTxtValueL4, 0, btArrPayload, iOffset, enEncodingType);

        // The trailing bytes start wherever the fourth line ended and keep the same order as in
        // the value-based overload.
        btArrPayload[iOffset++] = (byte) (cCallBackRequest & 0xff);
        btArrPayload[iOffset++] = (byte) (nKeyPadDisplayType ? 1 : 0);
        btArrPayload[iOffset++] = (byte) (nMinimumKeyCount & 0xff);
        btArrPayload[iOffset++] = printParameter.value();
        btArrPayload[iOffset++] = (byte) (nMaximumKeyCount & 0xff);

        // Command 0x5204 marks this text form, while the value form uses 0x5203.
        return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x5204), btArrPayload)).getResultCode();
    }

    /**
     * Shows a three-line message on the POS display and lets the user select an item.
     * At most the first 8 items are sent, each cut to 13 bytes.
     * @param strTxtValueL1 : first line text
     * @param strTxtValueL2 : second line text
     * @param strTxtValueL3 : third line text
     * @param enEncodingType : text locale, English if null
     * @param cDefaultValue : default value (1~4)
     * @param arrItemValue : items to select from
     * @param uiTransTimeout : UI transaction timeout
     * @return Result Code
     */
    public int SetDisplayMessageAndSelectItem_POS(String strTxtValueL1, String strTxtValueL2, String strTxtValueL3, KPOSConstants.KPOSLocale enEncodingType, short cDefaultValue, String[] arrItemValue, short uiTransTimeout) {
        int iResultCode = 0;
        if ((iResultCode = checkExecCondition()) != 0) {
            return iResultCode;
        }

        if (enEncodingType == null) {
            enEncodingType = KPOSConstants.KPOSLocale.ENGLISH;
        }

        // A null or empty item array, or a default outside 1..4, returns 514 before any payload is
        // built.
        if (arrItemValue == null || arrItemValue.length == 0 || cDefaultValue < 1 || cDefaultValue > 4)
            return 514;

        List<String> listItemValues = null;

        // Only the first 8 items are kept; with 10 items, items 9 and 10 are dropped and the count
        // byte says 8.
        if (arrItemValue.length > 8) {
            listItemValues = Arrays.asList(arrItemValue).subList(0, 8);
        } else {
            listItemValues = Arrays.asList(arrItemValue);
        }

        int iOffset = 0;
        // The size is 13 bytes per item plus 47 fixed bytes for timeout (2), locale (1), three
        // lines, default value (1) and item count (1); with 8 items that is 8 * 13 + 47 = 151
        // bytes.
        byte[] btArrPayload = new byte[listItemValues.size() * 13 + 47];
        btArrPayload[iOffset++] = (byte) ((uiTransTimeout >> 8) & 0xff);
        btArrPayload[iOffset++] = (byte) (uiTransTimeout & 0xff);
        btArrPayload[iOffset++] = enEncodingType.getId();

        iOffset = setMessageParam(strTxtValueL1, 0, btArrPayload, iOffset, enEncodingType);
        iOffset = setMessageParam(strTxtValueL2, 0, btArrPayload, iOffset, enEncodingType);
        iOffset = setMessageParam(strTxtValueL3, 0, btArrPayload, iOffset, enEncodingType);

        btArrPayload[iOffset++] = (byte) cDefaultValue;
        btArrPayload[iOffset++] = (byte) listItemValues.size();

        // Every item takes a fixed 13-byte slot: a longer encoding is cut at 13 bytes and a
        // shorter one is left zero-padded.
        for (String strItem : listItemValues) {
            try {
                byte[] btArrItem = strItem.getBytes(enEncodingType.getEncoding());
                System.arraycopy(btArrItem, 0, btArrPayload, iOffset, Math.min(btArrItem.length, 13));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            iOffset += 13;
        }

        return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x5205), btArrPayload)).getResultCode();
    }

    /**
     * Clears the POS display and cancels the keypad input.
     * @return Result Code
     */
    public int ClearDisplayAndCancelKeypad_POS() {
        int iResultCode = 0;
        if ((iResultCode = checkExecCondition()) != 0) {
            return iResultCode;
        }

        // Carries only the command code 0x5206, with no payload.
        return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x5206))).getResultCode();
    }

    /**
     * Starts download
     * @return Result Code
     */
    public int StartDownload_POS() {
        int iResultCode = 0;
        if ((iResultCode = checkExecCondition()) != 0) {
            return iResultCode;
        }

        // Sends 0x4401 with no payload; the data blocks themselves go out through
        // SendDownloadData_POS.
        return execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4401))).getResultCode();
    }

    /**
     * Sends the download data
     * @param beforeDataType : data type sent ahead of the data
     * @param sendData : data to send
     * @return Result Code
     */
    public int SendDownloadData_POS(short beforeDataType, byte[] sendData) {
        int iResultCode = 0;
        if ((iResultCode = checkExecCondition()) != 0) {
            return iResultCode;
        }

        // The payload is the 2-byte data type, high byte first, followed by a copy of sendData;
        // 100 bytes of data give a 102-byte payload.
        byte[] btArrPayload = new byte[2 + sendData.length];

        btArrPayload[0] = (byte) ((beforeDataType >> 8) & 0xff);
        btArrPayload[1] = (byte) (beforeDataType & 0xff);

        System.arraycopy(sendData, 0, btArrPayload, 2, sendData.length);
        // Goes through execDownloadCommand rather than execCommand, unlike the other POS commands.
        return execDownloadCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4402), btArrPayload)).getResultCode();
    }


    /**
     * Checks if the KDCReader is activated.
     * @return true if activated
     * @return false if not activated
     */
    public boolean IsKDCReaderActivated() {
        return settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED);
    }

    /**
     * Checks if the re-initialization process setting is present.
     * @return true if enabled
     * @return false if not enabled
     */
    public boolean IsReInitProcessEnabled() {
        return settingManager.exist(KDCReaderSettingManager.Setting.REINITIALIZATION_PROCESS);
    }

    /**
     * Sends the Disconnect Notification
     * @return true if done successfully
     * @return false if failed
     */
    public boolean SendDisconnectNotification() {
        // Skips checkExecCondition, so it is sent even while the agent is busy or the reader is
        // not activated. It uses a 2000 wait time and returns the command status rather than a
        // result code.
        return execCommand(new KDCCommand("bTX").setWaitTime(2000)).getStatus();
    }

    /**
     * Checks if BLE auto reconnect is enabled.
     * @return true if enabled
     * @return false if not enabled
     */
    public boolean IsBleAutoReconnectEnabled() {
        return settingManager.exist(KDCReaderSettingManager.Setting.AUTO_BLE_RECONNECTION);
    }

    /**
     * Enables the BLE auto reconnect option.
     * @param isEnabled true to enable reconnect, false to disable
     */
    public void EnableBleAutoReconnect(boolean isEnabled) {
        // Adds or removes the AUTO_BLE_RECONNECTION flag that IsBleAutoReconnectEnabled reads
        // back.
        if (isEnabled)
            settingManager.add(KDCReaderSettingManager.Setting.AUTO_BLE_RECONNECTION);
        else
            settingManager.remove(KDCReaderSettingManager.Setting.AUTO_BLE_RECONNECTION);
    }

    /**
     * Does nothing.
     * @param enabled ignored
     */
    public void EnableReInitProcess(boolean enabled) {
        /* Nothing */
    }

    // 3: agent busy, 5: reader not activated, 0: ready
    private int checkExecCondition() {
        // Busy is checked first, so a busy reader reports 3 even when it is also not activated.
        if (connectionAgent.isBusy()) {
            return 3;
        }
        else if (!settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED)) {
            return 5;
        }

        int iResultCode = 0;

        return iResultCode;
    }

    /**
     * Gets KDC sdk Revision History.
     *
     * @return String Revision History
     */
    public String GetSDKRevisionHistory() {
        return "Please refer to Android.SDK.ReleaseNote.pdf instead.";
    }

    /**
     * Fetches every stored record one by one on its own thread and reports start, progress and a
     * final result to an optional KDCProgressListener.
     */
    private static class GetStoredDataSingleThread extends Thread {
        private static final int START_DELAY_TIME = 100;
        private static final String NAME = "KDCGetStoredDataThread";

        /**
         * volatile because cancel() may be called from another thread while run() polls the flag.
         */
        private volatile boolean isCancelled;
        /**
         * Weak, so the thread does not keep the reader alive; run() ends with onFailed(0) if the
         * reader is already gone.
         */
        private WeakReference<KDCReader> wrReader;
        private KDCProgressListener progressListener;

        GetStoredDataSingleThread(KDCReader reader, KDCProgressListener progressListener) {
            super(NAME);
            wrReader = new WeakReference<>(reader);
            this.progressListener = progressListener;
        }

        @Override
        public void run() {
            KDCReader reader = wrReader.get();
            if (reader == null) {
                Log.e("KDCReader", "KDCReader is released already.");
                if (progressListener != null) {
                    progressListener.onFailed(0);
                }
                return;
            }

            if (progressListener != null) {
                progressListener.onStarted();
            }

            // Waits START_DELAY_TIME ms before the first request; an interrupt during this wait
            // ends the fetch with onFailed(0).
            try {
                Thread.sleep(START_DELAY_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
                cancel();
                if (progressListener != null) {
                    progressListener.onFailed(0);
                }
                return;
            }

            // The count is read once, so records stored after this point are not fetched.
            int iTotalCount = reader.GetNumberOfStoredBarcode();
            int iSleepCount = 0;
            // Waits are polled in 10 ms steps, so the limit per record is about 10 s on a
            // POS-capable reader (1000 steps) and about 3 s otherwise (300 steps).
            int iMaxWaitCount = reader.IsPOSSupported() ? 1000 : 300;
            int i = 0;

            // The loop also stops as soon as the reader disconnects, leaving i at the number of
            // records already received.
            while (!isInterrupted() && !isCancelled && i < iTotalCount && reader.IsConnected()) {
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "index: 0x" + Integer.toHexString(i));
                // The flag is cleared before the request goes out, so a flag left set by an
                // earlier record cannot end this wait early; a data thread sets it again once a
                // listener has handled the reply.
                reader.setEventFired(false);
                // Requests record i with terminator "#" and no wakeup, and does not wait for the
                // reply here; the reply comes back through one of the data threads.
                reader.execCommandNoWait(new KDCCommand("p", i).setTerminator("#").setWakeupNeeded(false));

                iSleepCount = 0;

                // wait for the data event, 10 ms per step
                while (!reader.isEventFired() && !isCancelled) {
                    ++iSleepCount;
                    try {
                        // On timeout cancel() sets the flag and the loop ends after one more 10 ms
                        // sleep; an interrupt during the sleep also cancels.
                        if (iSleepCount > iMaxWaitCount) {
                            cancel();
                        }
                        sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        cancel();
                    }
                }

                // Leaves the loop on timeout or cancel without counting record i as received.
                if (!reader.isEventFired() || isCancelled)
                    break;

                if (progressListener != null) {
                    // Reports the total and the zero-based index of the record just received.
                    progressListener.onProgress(iTotalCount, i);
                }

                ++i;
            }

            if (progressListener != null) {
                // With a total of 0 the loop never runs and onCompleted fires at once. With a
                // total of 5 and a timeout on index 2, progress is reported for 0 and 1 and then
                // onFailed(2) is called.
                if (i >= iTotalCount) {
                    progressListener.onCompleted();
                } else {
                    progressListener.onFailed(i);
                }
            }
        }

        /**
         * Only sets the flag; run() notices it between polls, not in the middle of a blocking
         * call.
         */
        void cancel() {
            isCancelled = true;
        }
    }

    /**
     * Delivers one POS data item on its own thread, then sets the reader's event flag that
     * GetStoredDataSingleThread waits for.
     */
    private static class KPOSDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KPOSData posData;

        KPOSDataThread(KDCReader reader, KPOSData posData) {
            this.wrReader = new WeakReference<>(reader);
            this.posData = posData;
        }

        @Override
        public void run() {
            KDCReader reader = wrReader.get();
            if (reader == null) {
                return;
            }

            // The listener is read when the thread runs, so a listener set after the data arrived
            // still receives it.
            if (reader.posDataReceivedListener != null) {
                reader.posDataReceivedListener.POSDataReceived(posData);
            }

            // Set only after the listener returns, so the stored-data loop does not request the
            // next record until this one has been handled.
            reader.setEventFired(true);
        }
    }

    /**
     * Same pattern for general data: hand it to dataReceivedListener, then set the event flag.
     */
    private static class DataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        DataThread(KDCReader reader, KDCData data) {
            this.wrReader = new WeakReference<>(reader);
            this.kdcData = data;
        }

        @Override
        public void run() {
            KDCReader reader = wrReader.get();
            if (reader == null) {
                return;
            }

            if (reader.dataReceivedListener != null) {
                reader.dataReceivedListener.DataReceived(kdcData);
            }

            reader.setEventFired(true);
        }
    }

    /**
     * Same pattern for GPS data, delivered to gpsDataReceivedListener.
     */
    private static class GPSDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        GPSDataThread(KDCReader reader, KDCData data) {
            this.wrReader = new WeakReference<>(reader);
            this.kdcData = data;
        }

        @Override
        public void run() {
            KDCReader reader = wrReader.get();
            if (reader == null) {
                return;
            }

            if (reader.gpsDataReceivedListener != null) {
                reader.gpsDataReceivedListener.GPSDataReceived(kdcData);
            }

            reader.setEventFired(true);
        }
    }

    /**
     * Same pattern for magnetic stripe data, delivered to msrDataReceivedListener.
     */
    private static class MSRDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        MSRDataThread(KDCReader reader, KDCData data) {
            this.wrReader = new WeakReference<>(reader);
            this.kdcData = data;
        }

        @Override
        public void run() {
            KDCReader reader = wrReader.get();
            if (reader == null) {
                return;
            }

            if (reader.msrDataReceivedListener != null) {
                reader.msrDataReceivedListener.MSRDataReceived(kdcData);
            }

            reader.setEventFired(true);
        }
    }

    /**
     * Same pattern for NFC data, delivered to nfcDataReceivedListener.
     */
    private static class NFCDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        NFCDataThread(KDCReader reader, KDCData data) {
            this.wrReader = new WeakReference<>(reader);
            this.kdcData = data;
        }

        @Override
        public void run() {
            KDCReader reader = wrReader.get();
            if (reader == null) {
                return;
            }

            if (reader.nfcDataReceivedListener != null) {
                reader.nfcDataReceivedListener.NFCDataReceived(kdcData);
            }

            reader.setEventFired(true);
        }
    }

    /**
     * Barcode delivery, which also ends a software trigger and forwards any GPS data attached to
     * the barcode.
     */
    private static class BarcodeDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        BarcodeDataThread(KDCReader reader, KDCData data) {
            this.wrReader = new WeakReference<>(reader);
            this.kdcData = data;
        }

        @Override
        public void run() {
            KDCReader reader = wrReader.get();
            if (reader == null) {
                return;
            }

            // Cleared before the listener is called, so the listener already sees the trigger as
            // finished.
            reader.bIsSoftwareTrigger = false;

            if (reader.barcodeDataReceivedListener != null) {
                reader.barcodeDataReceivedListener.BarcodeDataReceived(kdcData);
            }

            // A barcode that carries GPS data goes to both the barcode listener and the GPS
            // listener, as the same KDCData object.
            if (kdcData._gpsData != null && reader.gpsDataReceivedListener != null) {
                reader.gpsDataReceivedListener.GPSDataReceived(kdcData);
            }

            reader.setEventFired(true);
        }
    }

    /**
     * Reacts to a USB attach or detach by connecting to a suitable device. On attach it tries the
     * attached USB devices; on detach it looks for a bonded Bluetooth device that matches the
     * device that was in use.
     */
    private static class UsbActionThread extends Thread {
        private static final String NAME = "UsbActionThread";
        private static final String KDC4XX_SERIES_NAME_PREFIX = "KDC4XX";
        private static final String KDC47X_SERIES_NAME_PREFIX = "KDC47";
        private static final String KDC48X_SERIES_NAME_PREFIX = "KDC48";
        private static final int WAIT_TIME = 1000;

        private final WeakReference<KDCReader> wrReader;
        private final boolean isAttached;

        UsbActionThread(KDCReader reader, boolean isAttached) {
            super(NAME);
            wrReader = new WeakReference<>(reader);
            this.isAttached = isAttached;
        }

        @Override
        public void run() {
            KDCReader reader = wrReader.get();
            if (reader == null) {
                return;
            }

            // Read before the detach wait, so it still describes the device that was in use when
            // the action happened.
            KDCDevice currentDevice = reader.getCurrentDevice();

            if (isAttached) {
                ArrayList<KDCDevice<?>> attachedList =
                        reader.GetAvailableDeviceListEx("AttachedUsbDevice");

                // Devices are tried in list order; the first one without USB permission reports
                // error 62464 and ends the whole attempt, even if later devices would be allowed.
                for (KDCDevice device : attachedList) {
                    if (!reader.hasUsbPermission(device)) {
                        if (reader.kdcErrorListener != null) {
                            reader.kdcErrorListener.ErrorReceived(device, 62464);
                        }
                        return;
                    }

                    // Stops after the first successful connectSync or on interrupt; a failed
                    // connect moves on to the next device.
                    if (isInterrupted() || reader.connectSync(device))
                        return;
                }
            } else {
                try {
                    // Waits WAIT_TIME (1000 ms) before searching; an interrupt during this wait
                    // abandons the reconnect.
                    Thread.sleep(WAIT_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }

                // Without a name for the lost device there is nothing to match against, so no
                // Bluetooth reconnect is tried.
                if (currentDevice == null || TextUtils.isEmpty(currentDevice.GetKdcName())) {
                    return;
                }

                ArrayList<KDCDevice<?>> pairedList =
                        reader.GetAvailableDeviceListEx("BondedBluetooth");

                String nameInfo_1;
                String nameInfo_2;
                // Paired devices without a name are skipped; the first match in list order is
                // connected and the search ends, whether or not that connect succeeds.
                for (KDCDevice device : pairedList) {
                    nameInfo_1 = currentDevice.GetKdcName();
                    nameInfo_2 = device.GetKdcName();

                    if (TextUtils.isEmpty(nameInfo_2)) {
                        continue;
                    }

                    if (nameInfo_1.equals(nameInfo_2)) {
                        reader.connectSync(device);
                        return;
                    }

                    // a KDC4XX name also matches a KDC47x/KDC48x device with the same suffix
                    int actualNamePrefixLength = 6;

                    if (nameInfo_1.startsWith(KDC4XX_SERIES_NAME_PREFIX)
                            && (nameInfo_2.startsWith(KDC47X_SERIES_NAME_PREFIX)
                                || nameInfo_2.startsWith(KDC48X_SERIES_NAME_PREFIX))) {
                        if (TextUtils.equals(
                                nameInfo_1.substring(actualNamePrefixLength),
                                nameInfo_2.substring(actualNamePrefixLength))) {
                            reader.connectSync(device);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Configures a newly opened connection and reports the outcome through the connection
     * listener.
     */
    private static class ConfigThread extends Thread {
        private static final String NAME = "ConfigThread";

        private WeakReference<KDCReader> wrReader;
        private KDCConnection storedConnection;
        private KDCDevice storedDevice;

        ConfigThread(KDCReader reader, KDCConnection conn, KDCDevice device) {
            super();
            setName(NAME);

            wrReader = new WeakReference<>(reader);
            storedConnection = conn;
            storedDevice = device;
        }

        @Override
        public void run() {
            KDCReader reader = wrReader.get();
            // Only writes a log line if the reader is gone, either stored value is null, or the
            // thread was interrupted before it started.
            if (reader == null || storedConnection == null || storedDevice == null
                    || Thread.currentThread().isInterrupted()) {
                Log.i("KDCReader", "Reader: " + reader + " Connection: " + storedConnection + " Device:" + storedDevice);
                return;
            }

            BluetoothDevice device = null;
            // Only a BLUETOOTH device is passed on as a BluetoothDevice; for any other type, or if
            // the cast fails, null is passed.
            if (storedDevice.GetType().equals("BLUETOOTH")) {
                try {
                    device = (BluetoothDevice) storedDevice.GetDevice();
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
            // State 7 is reported before configuration starts. It is followed by 3 on success or 8
            // on failure, unless the connection closed during an interrupt.
            reader.fireKDCConnectionListener(
                    storedDevice, device, 7, null);

            boolean configured = false;
            try {
                // A NullPointerException thrown during configuration counts as a failure.
                configured = reader.configureKDCReader(storedConnection);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // If the thread was interrupted and the stored connection has closed, only a log line
            // is written: no state, no signal and no disconnect.
            if (isInterrupted() && !storedConnection.isConnected()) {
                Log.i("KDCReader", "connection closed. stored: " + storedConnection
                        + "(" + storedConnection.isConnected() + ")"
                        + " current:" + reader.getConnection()
                        + "(" + reader.IsConnected() + ")");
            } else if (configured) {
                KDCDeviceInfo deviceInfo = reader.kdcDeviceInfo;
                Log.i("KDCReader", "ConfigureKDCReader success...");

                // name a USB device after its model and the last 6 characters of its serial number
                if (deviceInfo != null && storedDevice.GetType().equals("USB")
                        && TextUtils.isEmpty(storedDevice.GetKdcName())) {

                    String strSerialNumber = deviceInfo.GetSerialNumber();
                    String strModelName = deviceInfo.GetModelName();
                    if (strSerialNumber != null && strModelName != null) {
                        // The pattern keeps the first run of "KDC" followed by digits, 'X' or '|'
                        // characters; if none is found the whole model name is used.
                        Matcher matcher = Pattern.compile("KDC[0-9|X]+").matcher(strModelName);

                        if (matcher.find()) {
                            strModelName = matcher.group();
                        }

                        // For model "KDC470 Scanner" and serial "SN00123456" this gives
                        // "KDC470[123456]". A serial shorter than 6 characters throws, which is
                        // caught here and leaves the device unnamed.
                        try {
                            strSerialNumber =
                                    strSerialNumber.substring(strSerialNumber.length() - 6);
                            storedDevice.setKdcName(strModelName + "[" + strSerialNumber + "]");
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }

                }

                // connCond is signalled before state 3 is reported.
                reader.sendSignal(reader.connLock, reader.connCond);
                reader.fireKDCConnectionListener(
                        storedDevice, device, 3, null);
            } else {
                Log.w("KDCReader", "ConfigureKDCReader failed...");

                // The bundle sent with state 8 carries internal error 61954 and the description
                // "Initialization Failed".
                Bundle errorBundle = new Bundle();
                errorBundle.putInt(
                        "KEY_ERROR_INTERNAL", 61954);
                errorBundle.putString(
                        "KEY_ERROR_DESCRIPTION", "Initialization Failed");

                reader.fireKDCConnectionListener(storedDevice, device,
                        8, errorBundle);
                // After a failure the connection is closed and the agent's listener is set to
                // null.
                reader.disconnect(false, false, false);
                reader.connectionAgent.setAgentListener(null);
            }
        }
    }

    private enum ReaderState {
        IDLE,
        READY
    }
}
