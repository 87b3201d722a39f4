/*
 * Runs a four-stage download protocol against a chosen target: KDC, BLE, UHF or bootloader. After
 * the device enters download mode, a start command sends the target and the image length and gets
 * back the packet size the device accepts. The image is then sent in packets of that size, each
 * with a sequence number, followed by a zero-padded tail packet when the length is not a multiple
 * of the packet size. An end command closes the download. A nonzero result code at any stage
 * reports onError and stops, while the listener gets onPrepare, onStart, per-packet onStatus and
 * onFinish along the way.
 */
package pelvatia.kdc.sdk;

import java.lang.ref.WeakReference;
import java.util.Arrays;

class KDCFirmwareDownloaderV2 implements KDCDownloader {
    private static final String TAG = "KDCFirmwareDownloaderV2";

    static final int TARGET_KDC = 0;
    static final int TARGET_BLE = 1;
    static final int TARGET_UHF = 2;
    static final int TARGET_BOOTLOADER = 0x80;
    private static final int DOWNLOAD_RETRY_MAX_COUNT = 3;

    private KDCDownloadListener downloadListener;
    private WeakReference<KDCConnectionAgent> wrConnectionAgent = new WeakReference<KDCConnectionAgent>(null);
    /**
     * Target id, passed unchanged as the first byte of the start command payload.
     */
    private int target;

    KDCFirmwareDownloaderV2(final int targetId)
    {
        this.target = targetId;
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
    public void downloadToDevice(byte[] image)
    {
        // send preparing message
        if(this.downloadListener != null)
            this.downloadListener.onPrepare();

        // step 1 : enter download mode
        if(!EnterDownloadMode()) {
            if (this.downloadListener != null)
                this.downloadListener.onError(62976);

            return;
        }

        // step 2 : start download
        KDCDownloadResult startResult = StartDownload(target, image.length);

        // A zero result code alone is not enough. A packet size of zero or less, which also
        // results when the reply carried no data, aborts before any data is sent.
        if(startResult.getResultCode() != 0 || startResult.getPacketSize() <= 0) {

            if(this.downloadListener != null)
                this.downloadListener.onError(62976);

            return;
        }

        int packetSize = startResult.getPacketSize();
        byte[] packetBytes = new byte[packetSize];
        // For a 1000-byte image and a 256-byte packet size, three full packets go out with
        // sequences 0 to 2, then a 232-byte tail is sent as sequence 3.
        int packetCount = image.length / packetSize;
        int remain = image.length % packetSize;

        int sequence = 0;
        int retry = 0;
        KDCDownloadResult writeResult;

        // send start message
        if(this.downloadListener != null)
            this.downloadListener.onStart();

        // step 3 : data download
        while(sequence < packetCount) {
            // The buffer is reused; full packets overwrite every byte, so clearing is needed only
            // for the tail.
            System.arraycopy(image, sequence * packetSize, packetBytes, 0, packetSize);

            writeResult = SendDownloadData(packetBytes, sequence);

            if(writeResult.getResultCode() != 0) {
                // A failed packet is resent with the same sequence, and the third consecutive
                // failure ends the download without sending the tail or end commands.
                if(DOWNLOAD_RETRY_MAX_COUNT <= ++retry) {
                    if(this.downloadListener != null) {
                        this.downloadListener.onError(62976);

                        return;
                    }

                    return;
                }

                continue;
            }

            // Progress counts only the full packets, so the tail is not reported through onStatus.
            if(this.downloadListener != null)
                this.downloadListener.onStatus(packetCount, sequence + 1);

            // Reset on success so the limit counts consecutive failures of one packet.
            retry = 0;
            sequence++;
        }

        if(remain > 0) {
            // Zeroing keeps bytes from the previous packet out of the padding after the tail.
            Arrays.fill(packetBytes, (byte)0);
            System.arraycopy(image, sequence * packetSize, packetBytes, 0, remain);

            // The tail is sent once, with no retry.
            writeResult = SendDownloadData(packetBytes, sequence);

            if(writeResult.getResultCode() != 0) {
                // a failure of the last packet ends the download
                if(this.downloadListener != null)
                    this.downloadListener.onError(62976);

                return;
            }
        }

        // The end command is sent once every packet has been accepted; its result decides between
        // onError and onFinish.
        KDCDownloadResult endResult = EndDownload();

        if(endResult.getResultCode() != 0) {
            if (this.downloadListener != null)
                this.downloadListener.onError(62976);

            return;
        }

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

    private boolean EnterDownloadMode() {
        KDCCommandResult result = execCommand(new KDCCommand("IX"));

        return result.getStatus();
    }

    private KDCDownloadResult StartDownload(int targetId, int imageLen)
    {
        KDCDownloadResult result = new KDCDownloadResult();
        KDCConnectionAgent agent = wrConnectionAgent.get();

        // Payload layout: the target byte, four bytes of image length from KDCConverter, then a
        // zero byte.
        byte[] payload = new byte[6];
        Arrays.fill(payload, (byte)0);

        payload[0] = (byte)targetId;

        byte[] lengthArray = KDCConverter.To4ByteArray(imageLen);
        System.arraycopy(lengthArray, 0, payload, 1, lengthArray.length);
        payload[5] = 0;

        // Command type 1 starts the download; type 2 carries data and type 3 ends it.
        KDCDownloadCommand command = new KDCDownloadCommand(1, payload);
        command.setDelayTime(0);

        KDCDownloadCommandResult cmdResult = agent.execDownloadCommand(command);

        byte[] respData = cmdResult.getResponseData();

        if(respData != null && respData.length >= 4) {
            byte[] packetSizeArr = new byte[2];
            // Reply data begins with the two status bytes, so the packet size is at data offsets 2
            // and 3; a shorter reply leaves the packet size unset.
            System.arraycopy(respData, 2, packetSizeArr, 0, packetSizeArr.length);
            result.setPacketSize(KDCConverter.ToInt(packetSizeArr));
        }

        // The mapped result code is stored even when no packet size was read, and downloadToDevice
        // checks both.
        result.setResultCode(cmdResult.getResultCode());

        return result;
    }

    private KDCDownloadResult SendDownloadData(byte[] packetBytes, int sequence) {
        KDCDownloadResult result = new KDCDownloadResult();
        KDCConnectionAgent agent = wrConnectionAgent.get();

        // Two sequence bytes come before the packet, so each data command is two bytes longer than
        // the packet size.
        byte[] payload = new byte[packetBytes.length + 2];

        // The sequence is cast to short, so only its low 16 bits are sent.
        byte[] seqArr = KDCConverter.To2ByteArray((short)sequence);
        System.arraycopy(seqArr, 0, payload, 0, seqArr.length);
        System.arraycopy(packetBytes, 0, payload, seqArr.length, packetBytes.length);

        KDCDownloadCommand command = new KDCDownloadCommand(2, payload);
        command.setDelayTime(0);

        KDCDownloadCommandResult cmdResult = agent.execDownloadCommand(command);

        byte[] respData = cmdResult.getResponseData();

        if(respData != null && respData.length >= 4) {
            byte[] snArr = new byte[2];
            // The sequence number echoed by the device sits at data offsets 2 and 3, in the same
            // place as the packet size in the start reply.
            System.arraycopy(respData, 2, snArr, 0, snArr.length);
            result.setSequenceNumber(KDCConverter.ToInt(snArr));
        }

        result.setResultCode(cmdResult.getResultCode());

        return result;
    }

    private KDCDownloadResult EndDownload() {
        KDCDownloadResult result = new KDCDownloadResult();
        KDCConnectionAgent agent = wrConnectionAgent.get();

        // The end command carries six zero bytes, the same size as the start payload.
        byte[] payload = new byte[6];
        Arrays.fill(payload, (byte)0);

        KDCDownloadCommand command = new KDCDownloadCommand(3, payload);
        command.setDelayTime(0);

        KDCDownloadCommandResult cmdResult = agent.execDownloadCommand(command);
        result.setResultCode(cmdResult.getResultCode());

        return result;
    }
}
