/*
 * Sends a firmware image to the device page by page over the weakly held connection agent and
 * reports progress to an optional listener. The image is checked for size and for a "$$KDC" marker
 * at 0x1400. A copy is then patched with the body length and a CRC in that header. The device is
 * switched to download mode and told to start, and each 256-byte page goes out as a CRC-protected
 * 'W' frame with retries. A final 'R' frame is sent without waiting for a reply, and any failed
 * check or send reports onError and stops.
 */
package pelvatia.kdc.sdk;

import java.lang.ref.WeakReference;
import java.util.Arrays;

class KDCFirmwareDownloader implements KDCDownloader {
    private static final String TAG = "KDCFirmwareDownloader";
    private static final int FIRMWARE_START = 0x1400;
    private static final int FIRMWARE_HEADER_SIZE = 16;
    private static final int INDICATOR_SIZE = 5;
    private static final int PAGE_SIZE = 256;
    private static final int MAX_WAIT_TIME_START_COMMAND = 1000;
    private static final int DEFAULT_RETRY_COUNT = 3;

    private String firmwareVersion;
    private String bootloaderVersion;
    private KDCDownloadListener downloadListener;
    private int retryCount = DEFAULT_RETRY_COUNT;
    /**
     * Weak so the downloader does not keep the agent alive; a cleared reference makes
     * downloadToDevice fail early with 62977.
     */
    private WeakReference<KDCConnectionAgent> wrConnectionAgent = new WeakReference<KDCConnectionAgent>(null);

    KDCFirmwareDownloader(final String fwVersion, final String blVersion)
    {
        this.firmwareVersion = fwVersion;
        this.bootloaderVersion = blVersion;
    }

    @Override
    public void setConnectionAgent(KDCConnectionAgent agent) {
        this.wrConnectionAgent = new WeakReference<KDCConnectionAgent>(agent);
    }

    @Override
    public void setDownloadListener(KDCDownloadListener listener)
    {
        this.downloadListener = listener;
    }

    @Override
    public void downloadToDevice(byte[] firmwareBytes)
    {
        if(wrConnectionAgent.get() == null) {
            if(this.downloadListener != null)
                this.downloadListener.onError(62977);

            return;
        }

        if(firmwareBytes == null) {
            if(this.downloadListener != null)
                this.downloadListener.onError(62978);

            return;
        }

        final int firmwareSize = firmwareBytes.length;
        // Rounds up, so a 5500-byte image gives 22 pages even when writing starts at a later page.
        final int totalPages = (firmwareBytes.length + PAGE_SIZE - 1) / PAGE_SIZE;
        // Byte count after the 16-byte header. It must be positive, so the image has to be longer
        // than 0x1410 bytes, which also keeps the marker copy below in bounds.
        final int maxCounter = firmwareSize - (FIRMWARE_START + FIRMWARE_HEADER_SIZE);

        //File size validation
        if(maxCounter <= 0) {
            if(this.downloadListener != null)
                this.downloadListener.onError(62978);

            return;
        }

        // The header is patched below, so the work is done on a copy and the caller's array stays
        // unchanged.
        byte[] firmware = new byte[firmwareSize];
        System.arraycopy(firmwareBytes, 0, firmware, 0, firmwareBytes.length);

        //firmware header validation
        byte[] indicator = new byte[INDICATOR_SIZE]; // 5byte  $$KDC
        byte[] kdc = "$$KDC".getBytes();
        System.arraycopy(firmware, FIRMWARE_START, indicator, 0, indicator.length);

        if(!Arrays.equals(indicator, kdc)) {
            if(this.downloadListener != null)
                this.downloadListener.onError(62978);

            return;
        }

        //CRC16 Calculation for Firmware
        short crc = KDCUtils.CalculateCRC16ForDownload(firmware, FIRMWARE_START + FIRMWARE_HEADER_SIZE, firmwareSize);

        // Header bytes 8 to 11 get the body length in little-endian order, and bytes 12 and 13 get
        // the body CRC, low byte first.
        firmware[FIRMWARE_START + 8] = (byte)(maxCounter & 0xFF);
        firmware[FIRMWARE_START + 9] = (byte)((maxCounter >> 8) & 0xFF);
        firmware[FIRMWARE_START + 10] = (byte)((maxCounter >> 16) & 0xFF);
        firmware[FIRMWARE_START + 11] = (byte)((maxCounter >> 24) & 0xFF);
        firmware[FIRMWARE_START + 12] = (byte)(crc & 0xFF);
        firmware[FIRMWARE_START + 13] = (byte)((crc >> 8) & 0xFF);

        int pageNumber = 0;
        int firmwareStart = 0;

        //bootloader
        if(bootloaderVersion != null)
        {
            // start writing at the firmware area instead of offset 0
            if(firmwareVersion.startsWith("Bootloader")
                    || new String(firmware, FIRMWARE_START + 6, 2).compareTo(bootloaderVersion) == 0) {
                pageNumber = FIRMWARE_START / PAGE_SIZE;
                firmwareStart = FIRMWARE_START;
            }
        }

        // send preparing message
        if(this.downloadListener != null)
            this.downloadListener.onPrepare();

        // step 1 : Enter Download Mode
        if(!EnterDownloadMode()) {
            if(this.downloadListener != null)
                this.downloadListener.onError(62976);

            return;
        }

        // step 2 : Start Download
        StartDownload();

        // send start message
        if(this.downloadListener != null)
            this.downloadListener.onStart();

        // Frame layout: two CRC bytes, a command letter, the page number low and high bytes, then
        // one page of data.
        byte[] downloadImage = new byte[5 + PAGE_SIZE];
        int counter;

        // step 3 : Data Download(Write command)
        while(firmwareStart < firmwareSize) {
            // Clearing first leaves the unused tail of a short last page as zeros; with 5500 bytes
            // the last page carries 124 bytes and 132 zeros.
            Arrays.fill(downloadImage, (byte)0);

            downloadImage[2] = 'W';

            downloadImage[3] = (byte)(pageNumber % PAGE_SIZE);
            downloadImage[4] = (byte)(pageNumber / PAGE_SIZE);

            counter = Math.min(firmwareSize - firmwareStart, GetPageSize());

            System.arraycopy(firmware, firmwareStart, downloadImage, 5, counter);

            // CRC16
            crc = KDCUtils.CalculateCRC16ForDownload(downloadImage, 2, 5 + PAGE_SIZE);
            downloadImage[0] = (byte)(crc & 0xFF);
            downloadImage[1] = (byte)((crc >> 8) & 0xFF);

            if(!SendDownloadData(downloadImage)) {

                // The check uses the value before decrementing, so it passes for 3, 2, 1 and 0. A
                // page is therefore resent up to four times, and the fifth consecutive failure
                // resets the counter and ends with onError. Since the page number and offset are
                // unchanged, continue rebuilds the same frame.
                if(retryCount-- >= 0)
                    continue;

                retryCount = DEFAULT_RETRY_COUNT;

                if(this.downloadListener != null)
                    this.downloadListener.onError(62976);

                return;
            }

            // Reset after each accepted page so the retry budget applies per page.
            retryCount = DEFAULT_RETRY_COUNT;

            if(this.downloadListener != null)
                this.downloadListener.onStatus(totalPages, pageNumber + 1);

            pageNumber++;
            firmwareStart += GetPageSize();
        }

        // step 4 : End Download(Reboot command)
        Arrays.fill(downloadImage, (byte)0);

        downloadImage[2] = 'R';

        // The reboot frame carries the page number after the last one written.
        downloadImage[3] = (byte)(pageNumber % PAGE_SIZE);
        downloadImage[4] = (byte)(pageNumber / PAGE_SIZE);

        crc = KDCUtils.CalculateCRC16ForDownload(downloadImage, 2, 5 + PAGE_SIZE);
        downloadImage[0] = (byte)(crc & 0xFF);
        downloadImage[1] = (byte)((crc >> 8) & 0xFF);

        EndDownload(downloadImage);

        if(this.downloadListener != null)
            this.downloadListener.onFinish();
    }

    @Override
    public void dispose()
    {
        this.downloadListener = null;
    }

    private KDCCommandResult execCommand(KDCCommand command) {
        KDCConnectionAgent agent = wrConnectionAgent.get();

        if(agent == null)
            return new KDCCommandResult(command);
        else {
            return agent.execCommand(command);
        }
    }

    private void execCommandNoWait(KDCCommand command) {
        KDCConnectionAgent agent = wrConnectionAgent.get();

        if(agent != null)
            agent.execCommandNoWait(command);
    }

    private boolean EnterDownloadMode() {
        KDCCommandResult result = execCommand(new KDCCommand("IT"));

        return result.getStatus();
    }

    private boolean StartDownload() {
        // Waits up to 1000 ms and skips the wakeup step.
        KDCCommandResult result = execCommand(new KDCCommand("HH").setWaitTime(MAX_WAIT_TIME_START_COMMAND).setWakeupNeeded(false));

        return result.getStatus();
    }

    private boolean SendDownloadData(byte[] image) {
    	KDCCommandResult result = execCommand(new KDCCommand(image).setDelayTime(0).setWakeupNeeded(false));

        return result.getStatus();
    }

    private void EndDownload(byte[] image) {
    	execCommandNoWait(new KDCCommand(image).setDelayTime(0).setWakeupNeeded(false));
    }

    private int GetPageSize() {
        return 256;
    }
}
