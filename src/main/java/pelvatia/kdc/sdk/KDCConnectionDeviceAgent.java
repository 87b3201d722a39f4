/*
 * Sends commands to a connected KDC or POS device through a KDCConnection and turns the bytes it
 * receives into command results or into KDCData and KPOSData events for the agent listener.
 * Command methods enter COMMAND_STATE, write the bytes and block on cmdCond. The wait ends when
 * the receive path, reached through onHandleReceivedData, stores the reply in resultBuffer, sets
 * commandResponse and calls sendSignal, or when the wait times out. Received bytes go to
 * handleReceivedKDCData or handleReceivedPOSData, chosen by deviceInfo.IsPOS(), and both share
 * rxBuffer, agentState and commandResponse with the command methods. In IDLE_STATE a KDC packet
 * header switches to WEDGE_STATE, and a finished packet is parsed by createKDCData, formatted by
 * makeRecord and passed to the listener. setConnection registers this agent as the connection's
 * data listener, and initialize supplies the deviceInfo and syncOptions that parsing reads.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import static pelvatia.kdc.sdk.KDCConstants.DebugCategory.KDC_READER;
import static pelvatia.kdc.sdk.KDCConstants.DebugCategory.KDC_READER_LOCK;
import static pelvatia.kdc.sdk.KDCConstants.DebugCategory.KDC_READER_READ;
import static pelvatia.kdc.sdk.KDCConstants.DebugCategory.KDC_READER_WRITE;
import static pelvatia.kdc.sdk.LogUtils.LOGD;

/**
 * Holds one receive buffer and one state machine per device connection; command calls and received
 * data meet here through agentState, commandResponse and the cmdLock condition.
 */
class KDCConnectionDeviceAgent implements KDCConnectionAgent, KDCConnectionObserver.HandleDataListener
{
    /**
     * IDLE_STATE waits for a packet header, WEDGE_STATE collects a scan packet opened by that
     * header, and COMMAND_STATE awaits the reply to a written command; the KDC receive code
     * switches on this state for every byte.
     */
    private enum States
    {
        IDLE_STATE,
        WEDGE_STATE,
        COMMAND_STATE
    }

    /**
     * Outcome of the current command: reset to NONE when COMMAND_STATE is entered from another
     * state, set to SUCCESS or FAIL by the receive code, and set to FAIL by writeCommandToDevice
     * after a timeout or a failed write.
     */
    private enum CommandResponse
    {
        NONE, SUCCESS, FAIL
    }

    private static final String TAG = "KDCDeviceAgent";

    // Buffer
    private static final int RECEIVING_BUFFER_SIZE = 0x400400;
    /**
     * Collects received bytes for the packet, ACK reply or POS frame in progress; 0x400400 is
     * 4,195,328 bytes. Reads use fixed offsets from index 0, so the buffer must be cleared before
     * each new packet or reply.
     */
    private final KDCBuffer rxBuffer = new KDCBuffer(RECEIVING_BUFFER_SIZE);
    /**
     * Total length of the POS frame being assembled, read from frame bytes 2 and 3 and compared
     * with rxBuffer.size(), so it includes the four header bytes; set back to 0 whenever a frame
     * completes or is dropped.
     */
    private int lengthOfMessage;

    // Result Buffer
    private final Object resultBufferLock = new Object();
    /**
     * Reply bytes of the last command. The receive code writes it and the exec methods read and
     * null it, from different threads, so every access is made under resultBufferLock.
     */
    private byte[] resultBuffer;

    // Command Lock
    private final ReentrantLock cmdLock = new ReentrantLock();
    /**
     * Command and wakeup threads await this condition while holding cmdLock, and sendSignal takes
     * the same lock to signal it.
     */
    private final Condition cmdCond = cmdLock.newCondition();

    // Context
    private WeakReference<Context> wrContext;

    // Connection
    private WeakReference<KDCConnection> wrConnection;

    // Agent
    private WeakReference<KDCConnectionAgentListener> wrListener;

    // DeviceInfo
    private KDCDeviceInfo deviceInfo;

    // SyncOption
    private KDCSyncOptions syncOptions;

    // Data
    private KDCData kdcData;

    // Agent State
    private States agentState = States.IDLE_STATE;
    private CommandResponse commandResponse = CommandResponse.NONE;

    // Constants
    private static final int NULL_CHARACTERS_LENGTH = 5; // NUL (x5)
    /**
     * In COMMAND_STATE a received '@' ends a command with SUCCESS and '!' ends it with FAIL; a '!'
     * in IDLE_STATE goes to the listener's onNoBarcodeDataReceived.
     */
    private static final byte ACK_SUCCESSFUL_BYTE = 0x40; //'@';
    private static final byte ACK_FAILED_BYTE = 0x21;     //'!';

    // Constants of DataFormat
    private static final int PACKET_HEADER_SIZE        = 1;
    /**
     * Offsets built from these sizes: header at 0, a 24-bit big-endian length in bytes 1 to 3,
     * then for 1D packets a 1-byte field at 4 and the type byte at 5, or for 2D and NFC packets a
     * 2-byte field at 4 and 5 and the type byte at 6.
     */
    private static final int PACKET_LENGTH_SIZE        = 3;
    private static final int PACKET_BARCODE_TYPE_SIZE  = 1;
    private static final int PACKET_TIMESTATMP_SIZE    = 4;
    private static final int PACKET_CHECKSUM_SIZE      = 1;
    private static final int PACKET_APP_DATA_SIZE      = 2;

    /**
     * Header bytes that open a normal, NFC or UHF tag-list packet; any other byte arriving in
     * IDLE_STATE is discarded.
     */
    private static final byte PACKET_DATA_INDICATOR     = 0x03;
    private static final byte NFC_PACKET_DATA_INDICATOR = (byte) 0xAA;
    private static final byte UHF_PACKET_LIST_INDICATOR = 0x07;

    /**
     * These evaluate to 5 and 6, the type byte offsets that identifyKDCDataType also computes
     * inline for 1D packets and for 2D or NFC packets.
     */
    private static final int TYPE_BYTE_INDEX_1D = PACKET_HEADER_SIZE + PACKET_LENGTH_SIZE + PACKET_BARCODE_TYPE_SIZE;
    private static final int TYPE_BYTE_INDEX_2D = PACKET_HEADER_SIZE + PACKET_LENGTH_SIZE + 2 * PACKET_BARCODE_TYPE_SIZE;

    // Expected response length
    private int responseLength;

    /**
     * Describes the packet being collected in WEDGE_STATE. One instance is reused, so
     * initPacketInfo must run on each new header before the flags and length are read.
     */
    private static class PacketInfo
    {
        private boolean isPacket = false;
        private boolean isNFCPacket = false;
        private boolean isUHFListPacket = false;
        private int length = 0;

        /**
         * Constructor.
         */
        PacketInfo()
        {
        }

        /**
         * Gets the packet flag.
         *
         * @return Packet flag
         */
        boolean isPacket()
        {
            return isPacket;
        }

        /**
         * Gets the NFC Packet flag.
         *
         * @return NFC Packet flag
         */
        boolean isNFCPacket()
        {
            return isNFCPacket;
        }

        /**
         * Gets the UHF List Packet flag.
         *
         * @return UHF List Packet flag
         */
        boolean isUHFListPacket()
        {
            return isUHFListPacket;
        }

        /**
         * Gets the packet length.
         *
         * @return Packet length
         */
        int getLength()
        {
            return length;
        }

        /**
         * Sets the packet length.
         *
         * @param length the packet length
         */
        void setLength(int length)
        {
            this.length = length;
        }

        /**
         * Initialize the packet info based on the header byte.
         *
         * @param header KDC packet header
         */
        void initPacketInfo(byte header)
        {
            switch (header)
            {
                case NFC_PACKET_DATA_INDICATOR: // NFC Packet
                    isPacket = true;
                    isNFCPacket = true;
                    isUHFListPacket = false;
                    break;

                case PACKET_DATA_INDICATOR: // Normal Packet
                    isPacket = true;
                    isNFCPacket = false;
                    isUHFListPacket = false;
                    break;

                case UHF_PACKET_LIST_INDICATOR:
                    isPacket = true;
                    isNFCPacket = false;
                    isUHFListPacket = true;
                    break;

                default:
                    break;
            }

            // The length is always cleared, so WEDGE_STATE fills it again once bytes 1 to 3
            // arrive; an unrecognised header leaves the three flags as the previous packet set
            // them.
            length = 0;
        }
    }

    // Packet Info
    private final PacketInfo packetInfo = new PacketInfo();

    /**
     * The connection starts as an empty weak reference, so checkConnected is false and nothing is
     * written until setConnection supplies one.
     */
    KDCConnectionDeviceAgent(Context context)
    {
        this.wrContext = new WeakReference<>(context);
        this.wrConnection = new WeakReference<>(null);
    }

    public void setContext(Context context)
    {
        wrContext = new WeakReference<>(context);
    }

    /**
     * Wakes any thread waiting in writeCommandToDevice or in a wakeup loop. await then returns
     * true with no reply, so commandResponse stays NONE and the command result reports a false
     * status.
     */
    public void handleDisconnection()
    {
        sendSignal();
    }

    public void dispose()
    {
    }

    /**
     * Held weakly: once the listener is collected, the null checks in the receive code skip its
     * callbacks.
     */
    public void setAgentListener(KDCConnectionAgentListener listener)
    {
        wrListener = new WeakReference<>(listener);
    }

    /**
     * Replaces the weak connection reference and registers this agent to receive bytes; passing
     * null clears the reference without registering anything.
     */
    public void setConnection(KDCConnection connection)
    {
        wrConnection = new WeakReference<>(connection);
        if (connection != null)
        {
            connection.setHandleDataListener(this);
        }
    }

    /**
     * Both values are read while bytes are parsed: deviceInfo chooses the POS or KDC receive path,
     * the packet layout and the default timeout, and syncOptions controls how makeRecord formats
     * each record.
     */
    public void initialize(KDCDeviceInfo deviceInfo, KDCSyncOptions syncOptions)
    {
        this.deviceInfo = deviceInfo;
        this.syncOptions = syncOptions;
    }

    /**
     * True in WEDGE_STATE as well as COMMAND_STATE, so a half-received scan packet also counts as
     * busy.
     */
    public boolean isBusy()
    {
        return agentState != States.IDLE_STATE;
    }

    /**
     * Sends a KDC command and blocks until the receive code signals a reply, the wait times out or
     * a disconnection wakes it, then packages the outcome. The wait defaults to 10000 ms for POS
     * devices and 3000 ms otherwise; a non-zero command wait time replaces the default, and -1
     * waits with no limit. Errors are logged, not thrown, and show up as a false status.
     */
    public KDCCommandResult execCommand(KDCCommand command)
    {
        long defaultTimeout;

        if (deviceInfo != null && deviceInfo.IsPOS())
        {
            defaultTimeout = 10000L;
        }
        else
        {
            defaultTimeout = 3000L;
        }

        long waitMillis = (command.getWaitTime() != 0)? command.getWaitTime() : defaultTimeout;
        int delayTime = command.getDelayTime();
        boolean wakeupResult = true;

        // A failed wakeup leaves the agent in IDLE_STATE, so the switch to COMMAND_STATE below
        // resets commandResponse to NONE, and the returned result has a false status without any
        // write.
        if (command.isWakeupNeeded())
        {
            wakeupResult = wakeupKDC();
        }

        // Drops any reply left from an earlier command so it cannot be returned as this command's
        // result.
        synchronized (resultBufferLock)
        {
            resultBuffer = null;
        }

        changeAgentState(States.COMMAND_STATE);

        // Send a command
        if (wakeupResult)
        {
            try
            {
                // Save expected response length.
                responseLength = command.getResponseLength();
                // The saved responseLength lets handleReceivedKDCData ignore '@' or '!' bytes that
                // end a chunk before at least that many bytes have arrived.
                writeCommandToDevice(command.getCommandBytes(), waitMillis, delayTime);
            }
            catch (IOException | RemoteException e)
            {
                e.printStackTrace();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                // Restores the interrupt flag that was cleared when await threw.
                Thread.currentThread().interrupt();
            }
        }
        else
        {
            Log.w(TAG, "========== Wakeup kdc failed ============");
        }

        KDCCommandResult result = new KDCCommandResult(command);
        // The status is true only if the receive code saw a success ACK or an 'S' frame; a
        // timeout, a failed write or a '!' reply all give false.
        result.setStatus(commandResponse == CommandResponse.SUCCESS);

        synchronized (resultBufferLock)
        {
            // The raw result is the reply without its trailing ACK, a whole POS frame, or null
            // when only an ACK arrived or nothing did.
            result.setRawResult(resultBuffer);
            resultBuffer = null;
        }

        // Reset responseLength
        responseLength = 0;

        // responseLength is set back to 0 beforehand, so wakeups and execCommandWoTerminator,
        // which never set it, accept an ACK at any buffer length. If the agent is still in
        // COMMAND_STATE, no ACK ended the command (timeout, failed write or disconnection), so
        // partial reply bytes are discarded and the agent returns to IDLE_STATE, where the next
        // byte is read as a possible packet header.
        if (agentState == States.COMMAND_STATE)
        {
            rxBuffer.clear();
            changeAgentState(States.IDLE_STATE);
        }

        return result;
    }

    /**
     * Writes a command and returns at once, without entering COMMAND_STATE or waiting, so any
     * reply is parsed under whatever state the agent is in.
     */
    public void execCommandNoWait(KDCCommand command)
    {
        KDCConnection connection = wrConnection.get();
        byte[] data = command.getCommandBytes();

        if (command.isWakeupNeeded())
        {
            wakeupKDC();
            // Discards bytes left in rxBuffer after the wakeup exchange so they are not joined to
            // the start of the reply or of the next packet.
            rxBuffer.clear();
        }

        // Logs every outgoing byte as its index plus decimal and hex value when write debugging is
        // on.
        if (LogUtils.isDebugCategoryEnabled(KDC_READER_WRITE))
        {
            for (int i = 0; i < data.length; i++)
            {
                Log.d(TAG, String.format(Locale.US, "execCommandNoWait : [%d][%d:%x]", i, data[i], data[i]));
            }
        }

        // Send a command
        try
        {
            if (checkConnected())
            {
                connection.writeCommand(data, command.getDelayTime());
            }
        }
        catch (IOException | RemoteException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Same wait-and-collect flow as execCommand, but it always calls wakeupKDC, ignores a failed
     * wakeup, sends the bytes from getCommandWoTerminator and uses a 3000 ms default for every
     * device. responseLength is not set here; execCommand leaves it at 0 after each call, so any
     * ACK that closes a chunk ends the command.
     */
    public KDCCommandResult execCommandWoTerminator(KDCCommand command)
    {
        long defaultTimeout = 3000L;
        long waitMillis = (command.getWaitTime() != 0)? command.getWaitTime() : defaultTimeout;
        int delayTime = command.getDelayTime();

        wakeupKDC();

        synchronized (resultBufferLock)
        {
            resultBuffer = null;
        }

        // Cleared here as well as in writeCommandToDevice, because that method skips its own clear
        // for POS devices.
        rxBuffer.clear();

        changeAgentState(States.COMMAND_STATE);

        // Send a command
        try
        {
            writeCommandToDevice(command.getCommandWoTerminator(), waitMillis, delayTime);
        }
        catch (IOException | RemoteException e)
        {
            // The failure is not logged; the partial reply is dropped, and the status is false
            // because writeCommandToDevice's finally block already set FAIL.
            rxBuffer.clear();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            rxBuffer.clear();
        }

        KDCCommandResult result = new KDCCommandResult(command);
        result.setStatus(commandResponse == CommandResponse.SUCCESS);

        synchronized (resultBufferLock)
        {
            result.setRawResult(resultBuffer);
            resultBuffer = null;
        }

        if (agentState == States.COMMAND_STATE)
        {
            rxBuffer.clear();
            changeAgentState(States.IDLE_STATE);
        }

        return result;
    }

    @Override
    public KDCDownloadCommandResult execDownloadCommand(KDCDownloadCommand command)
    {
        KDCDownloadCommandResult result = new KDCDownloadCommandResult(command);

        return result;
    }

    /**
     * Runs a POS command: wakeupKPOS sends two 'W' bytes, then the command is written with a fixed
     * 10000 ms wait. The receive path sets SUCCESS only when a CRC-valid 'S' frame arrives, and
     * that whole frame becomes the raw result.
     */
    public KPOSCommandResult execCommand(KPOSCommand command)
    {
        KPOSCommandResult result = new KPOSCommandResult(command);

        wakeupKPOS();

        changeAgentState(States.COMMAND_STATE);

        // Send a command
        try
        {
            writeCommandToDevice(command.getCommandBytes(), 10000L, command.getDelayTime());
        }
        catch (IOException | RemoteException e)
        {
            e.printStackTrace();

            // Nulling the result here means a frame that arrived during the failed attempt is not
            // reported.
            synchronized (resultBufferLock)
            {
                resultBuffer = null;
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            Thread.currentThread().interrupt();

            synchronized (resultBufferLock)
            {
                resultBuffer = null;
            }
        }

        synchronized (resultBufferLock)
        {
            result.setRawResult(resultBuffer);
            resultBuffer = null;
        }

        result.setStatus(commandResponse == CommandResponse.SUCCESS);

        if (agentState == States.COMMAND_STATE)
        {
            rxBuffer.clear();
            changeAgentState(States.IDLE_STATE);
        }

        return result;
    }

    /**
     * Sends a POS download block with no wakeup and no state change beforehand;
     * writeCommandToDevice enters COMMAND_STATE under cmdLock before writing. In other respects it
     * matches execCommand(KPOSCommand), including the 10000 ms wait.
     */
    @Override
    public KPOSCommandResult execDownloadCommand(KPOSCommand command)
    {
        KPOSCommandResult result = new KPOSCommandResult(command);

        // Send a command
        try
        {
            writeCommandToDevice(command.getCommandBytes(), 10000L, command.getDelayTime());
        }
        catch (IOException | RemoteException e)
        {
            e.printStackTrace();

            synchronized (resultBufferLock)
            {
                resultBuffer = null;
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            Thread.currentThread().interrupt();

            synchronized (resultBufferLock)
            {
                resultBuffer = null;
            }
        }

        synchronized (resultBufferLock)
        {
            result.setRawResult(resultBuffer);
            resultBuffer = null;
        }

        result.setStatus(commandResponse == CommandResponse.SUCCESS);

        if (agentState == States.COMMAND_STATE)
        {
            rxBuffer.clear();
            changeAgentState(States.IDLE_STATE);
        }

        return result;
    }

    /**
     * Entering COMMAND_STATE from another state resets commandResponse to NONE, and calling this
     * with the current state does nothing. The wakeup loops therefore rely on the receive code
     * moving the agent to IDLE_STATE on each ACK, so that re-entering COMMAND_STATE clears the
     * previous answer.
     */
    private void changeAgentState(States newState)
    {
        if (newState != agentState)
        {
            agentState = newState;

            if (newState == States.COMMAND_STATE)
            {
                changeCommandResponse(CommandResponse.NONE);
            }
        }
    }

    private void changeCommandResponse(CommandResponse response)
    {
        commandResponse = response;
    }

    /**
     * Writes one command and waits on cmdCond for the receive code's signal. A null command or a
     * missing connection returns at once with no wait and leaves commandResponse as it was; a
     * false return from writeCommand, a timeout or any exception sets FAIL in the finally block.
     */
    private void writeCommandToDevice(byte[] command,
                                      long waitMillis,
                                      long delayTime) throws IOException, InterruptedException, RemoteException
    {
        KDCConnection connection = wrConnection.get();

        if (command == null || !checkConnected())
        {
            return;
        }

        // For POS devices a partly received frame and its length are kept, because
        // handleReceivedPOSData carries them across calls.
        if (deviceInfo == null || !deviceInfo.IsPOS())
        {
            // Reply bytes are then counted from index 0, which both the responseLength check and
            // the result copy in handleReceivedKDCData depend on.
            rxBuffer.clear();
            lengthOfMessage = 0;
        }

        // debug
        if (LogUtils.isDebugCategoryEnabled(KDC_READER_WRITE))
        {
            for (int i = 0; i < command.length; i++)
            {
                Log.d(TAG, String.format(Locale.US, "WriteCommandToDevice : [%d][%d:%x]", i, command[i], command[i]));
            }
        }

        boolean waitResult = false;

        // The lock is taken before the write, so a reply that arrives at once blocks in sendSignal
        // until await releases the lock, rather than signalling before anyone waits.
        cmdLock.lock();

        try
        {
            // Setting the state under the lock also covers execDownloadCommand(KPOSCommand), which
            // does not enter COMMAND_STATE itself; if the agent is already in that state,
            // commandResponse is not reset.
            changeAgentState(States.COMMAND_STATE);

            // writeCommand's boolean result decides whether to wait at all; false skips the wait
            // and ends as FAIL.
            if (connection.writeCommand(command, delayTime))
            {
                if (waitMillis == -1)
                {
                    // With a wait time of -1 there is no timeout; only a reply,
                    // handleDisconnection or an interrupt ends the wait.
                    cmdCond.await();
                    waitResult = true;
                }
                else
                {
                    long time = System.currentTimeMillis();
                    // await returns false on timeout, for example after 3000 ms with no ACK, and
                    // the finally block turns that into FAIL.
                    waitResult = cmdCond.await(waitMillis, TimeUnit.MILLISECONDS);
                    LOGD(KDC_READER_LOCK, TAG, "cmdCond ret:" + waitResult + " " + (System.currentTimeMillis() - time) + "ms");
                }
            }
        }
        finally
        {
            // Also runs when an exception is thrown, so an interrupted await or a failed write
            // ends as FAIL.
            if (!waitResult)
            {
                changeCommandResponse(CommandResponse.FAIL);
            }

            cmdLock.unlock();
        }

        if (commandResponse != CommandResponse.SUCCESS)
        {
            Log.w(TAG, "========== Command failed ============");
        }
    }

    /**
     * Wakes a KDC device by sending five NUL bytes and then up to six 'W' bytes, waiting 500 ms
     * after each one for an ACK. It returns false with no connection, true at once when the
     * connection reports that no wakeup is needed, and otherwise true only after a success ACK.
     * The main path ends in IDLE_STATE whatever the outcome.
     */
    private boolean wakeupKDC()
    {
        KDCConnection connection = wrConnection.get();
        boolean result = false;

        if (connection == null)
        {
            return result;
        }

        if (!connection.isWakeupNeeded())
        {
            result = true;
            return result;
        }

        // Wait per attempt; with six attempts, a device that never answers costs about 3 seconds.
        long totalWaitMillis = 500;

        // Cleared so the ACK checks in handleReceivedKDCData see only bytes that arrive after the
        // wakeup began.
        rxBuffer.clear();

        changeAgentState(States.COMMAND_STATE);

        cmdLock.lock();

        try
        {
            // Send Null characters prior to 'W'.
            if (checkConnected())
            {
                byte[] nullCharacters = new byte[NULL_CHARACTERS_LENGTH];
                Arrays.fill(nullCharacters, (byte) 0);

                connection.writeCommand(nullCharacters, 10L);
            }

            int ackCount = 0;
            // With the pre-decrement in the loop condition, 6 allows six passes; the loop stops
            // after the sixth, when the counter reaches 0.
            int retryCount = 6;

            do
            {
                if (checkConnected())
                {
                    LOGD(KDC_READER, TAG, "WakeupKDC");

                    if (connection.writeCommand("W".getBytes(), 10L))
                    {
                        // Counts only 'W' bytes that were written, because each one may produce
                        // its own ACK.
                        ackCount++;
                    }

                    long time = System.currentTimeMillis();
                    boolean waitResult = cmdCond.await(totalWaitMillis, TimeUnit.MILLISECONDS);
                    LOGD(KDC_READER_LOCK, TAG, "cmdCond ret:" + waitResult + " " + (System.currentTimeMillis() - time) + "ms");
                }

                // handleReceivedKDCData sets SUCCESS when '@' closes a chunk, and it has already
                // moved the agent back to IDLE_STATE.
                if (commandResponse == CommandResponse.SUCCESS)
                {
                    result = true;

                    // Drains the ACKs from extra 'W' bytes so they are not taken as the reply to
                    // the next command. With ackCount 3, up to two more 500 ms waits consume the
                    // later '@' replies; a wait that ends with NONE means no further ACK came, and
                    // draining stops.
                    while (ackCount > 1 && checkConnected())
                    {
                        ackCount--;

                        changeAgentState(States.COMMAND_STATE);

                        long time = System.currentTimeMillis();
                        boolean waitResult = cmdCond.await(totalWaitMillis, TimeUnit.MILLISECONDS);
                        LOGD(KDC_READER_LOCK, TAG, "cmdCond ret:" + waitResult + " " + (System.currentTimeMillis() - time) + "ms");

                        if (commandResponse == CommandResponse.NONE)
                        {
                            break;
                        }
                    }
                }
                else if (commandResponse == CommandResponse.FAIL)
                {
                    // A '!' reply also moved the agent to IDLE_STATE; re-entering COMMAND_STATE
                    // resets commandResponse to NONE for the next attempt.
                    changeAgentState(States.COMMAND_STATE);
                }
            }
            while (checkConnected() && --retryCount > 0 && !result);
        }
        catch (IOException | RemoteException | NullPointerException e)
        {
            // A NullPointerException is handled like an I/O failure, and the wakeup reports false.
            e.printStackTrace();
            result = false;
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            result = false;
        }
        finally
        {
            cmdLock.unlock();
        }

        // Set after unlocking, so bytes that arrive later are parsed as scan packets.
        changeAgentState(States.IDLE_STATE);

        return result;
    }

    /**
     * Writes 'W' twice with a 10 ms sleep after each and waits for no reply; it returns false only
     * when there is no connection or a write or sleep throws.
     */
    private boolean wakeupKPOS()
    {
        KDCConnection connection = wrConnection.get();

        if (connection == null)
        {
            return false;
        }

        try
        {
            int retryCount = 2;

            do
            {
                if (checkConnected())
                {
                    connection.writeCommand("W".getBytes(), 10L);
                    Thread.sleep(10L);
                }
            }
            while (--retryCount > 0);
        }
        catch (IOException | RemoteException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return false;
        }

        return true;
    }

    /**
     * Parses one chunk from the connection byte by byte. Each byte is first appended to rxBuffer
     * and then interpreted according to agentState, which bytes earlier in the same chunk may
     * already have changed.
     */
    private void handleReceivedKDCData(byte[] buffer, int size)
    {
        for (int i = 0; size > i; i++)
        {
            byte data = buffer[i];
            rxBuffer.put(data);

            // debug
            if (LogUtils.isDebugCategoryEnabled(KDC_READER_READ))
            {
                Log.d(TAG, String.format("Received: [" + agentState + "][%d][%d:0x%x]", rxBuffer.size(), data, data));
            }

            switch (agentState)
            {
            case COMMAND_STATE:

                // An ACK byte may be a real ACK or part of a data packet.
                if (data == ACK_SUCCESSFUL_BYTE || data == ACK_FAILED_BYTE)
                {
                    // More than four buffered bytes that start with a packet header mean this '@'
                    // or '!' may belong to a scan packet that arrived during the command.
                    if (rxBuffer.size() > (PACKET_HEADER_SIZE + PACKET_LENGTH_SIZE))
                    {
                        byte header = rxBuffer.get(0);

                        if (header == PACKET_DATA_INDICATOR || header == NFC_PACKET_DATA_INDICATOR || header == UHF_PACKET_LIST_INDICATOR)
                        {
                            int packetLength;
                            // Bytes 1 to 3 form a big-endian 24-bit length, so 00 01 02 gives
                            // 0x000102 = 258.
                            int level0 = (rxBuffer.get(1) & 0xFF) << 16;
                            int level1 = (rxBuffer.get(2) & 0xFF) << 8;
                            int level2 = rxBuffer.get(3) & 0xFF;
                            packetLength = level0 | level1 | level2;

                            // A packet takes length + 2 bytes, so with length 10 a buffer of 12 or
                            // more bytes holds a whole packet. It is parsed and sent to the
                            // listener only when a listener is present, the buffer is cleared
                            // either way, and the break leaves the switch so this byte is not
                            // taken as the ACK while the agent stays in COMMAND_STATE.
                            if ((packetLength + 2) <= rxBuffer.size())
                            {
                                // A complete data packet: handle it as scan data
                                Log.w(TAG, "data in command state " + rxBuffer.size() + " " + packetLength);

                                KDCConnectionAgentListener listener = wrListener.get();

                                if (listener != null)
                                {
                                    packetInfo.initPacketInfo(header);
                                    kdcData = createKDCData();
                                    listener.onDeviceDataReceived(kdcData);
                                }

                                rxBuffer.clear();
                                break;
                            }
                        }
                    }

                    // On the last received byte with at least the expected response length, treat it as an ACK.
                    if (size == i + 1 && responseLength <= rxBuffer.size())
                    {
                        // An ACK counts only when it is the last byte of the chunk and the buffer
                        // has reached responseLength. With responseLength 8, a chunk ending in '@'
                        // at buffer size 9 succeeds and the first 8 bytes become the result, while
                        // an earlier '@' inside the chunk stays as data. Leaving COMMAND_STATE
                        // first stops later bytes from being read as this reply.
                        changeAgentState(States.IDLE_STATE);
                        changeCommandResponse((data == ACK_SUCCESSFUL_BYTE) ? CommandResponse.SUCCESS : CommandResponse.FAIL);
                        byte[] temp = null;

                        synchronized (resultBufferLock)
                        {
                            // The trailing ACK byte is excluded from the result buffer.
                            if (rxBuffer.size() > 1)
                            {
                                // A lone ACK (size 1) leaves temp null, so the result carries no
                                // raw bytes.
                                temp = rxBuffer.get(0, rxBuffer.size() - 1);
                            }

                            resultBuffer = temp;
                        }

                        rxBuffer.clear();
                        // Wakes the waiting thread only after both commandResponse and
                        // resultBuffer are in place.
                        sendSignal();
                    }
                }
                break;

            case IDLE_STATE:
                // A header byte opens a packet; the WEDGE_STATE offsets assume this byte sits at
                // index 0 of rxBuffer.
                if (data == PACKET_DATA_INDICATOR || data == NFC_PACKET_DATA_INDICATOR || data == UHF_PACKET_LIST_INDICATOR)
                {
                    changeAgentState(States.WEDGE_STATE);
                    packetInfo.initPacketInfo(data);
                }
                else
                {
                    // Non-header bytes in IDLE_STATE are discarded one at a time, so stray bytes
                    // do not collect in front of the next header.
                    rxBuffer.clear();

                    // A '!' outside a command is passed to the listener as onNoBarcodeDataReceived
                    // and logged.
                    if (data == ACK_FAILED_BYTE)
                    {
                        KDCConnectionAgentListener listener = wrListener.get();

                        if (listener != null)
                        {
                            listener.onNoBarcodeDataReceived();
                        }

                        Log.w(TAG, "===== Invalid input =====");
                    }
                }
                break;

            case WEDGE_STATE:
                if (packetInfo.isPacket())
                {
                    // At four bytes the 24-bit length in bytes 1 to 3 is complete, and it is
                    // stored for the checks below.
                    if (rxBuffer.size() == (PACKET_HEADER_SIZE + PACKET_LENGTH_SIZE))
                    {
                        int packetLength;
                        int level0 = (rxBuffer.get(1) & 0xFF) << 16;
                        int level1 = (rxBuffer.get(2) & 0xFF) << 8;
                        int level2 = rxBuffer.get(3) & 0xFF;
                        packetLength = level0 | level1 | level2;
                        packetInfo.setLength(packetLength);
                    }

                    if (packetInfo.getLength() > 0)
                    {
                        // The packet is parsed one byte before its end. With length 20,
                        // createKDCData runs at 21 bytes; when the 22nd byte arrives, the buffer
                        // is cleared, the listener gets that data and the agent returns to
                        // IDLE_STATE.
                        if (rxBuffer.size() == (packetInfo.getLength() + 1))
                        {
                            kdcData = createKDCData();
                        }
                        else if (rxBuffer.size() >= (packetInfo.getLength() + 2))
                        {
                            if (LogUtils.isDebugCategoryEnabled(KDC_READER_READ) && rxBuffer.size() > (packetInfo.getLength() + 2))
                            {
                                Log.w(TAG, "===== drop extra data: " + (rxBuffer.size() - (packetInfo.getLength() + 2)));
                            }

                            rxBuffer.clear();

                            KDCConnectionAgentListener listener = wrListener.get();

                            if (listener != null)
                            {
                                listener.onDeviceDataReceived(kdcData);
                            }

                            changeAgentState(States.IDLE_STATE);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Assembles POS frames, which may span several calls because rxBuffer and lengthOfMessage
     * persist between them. A frame starts with 0x02 followed by 'S' or 'E', bytes 2 and 3 give
     * the total frame length through KDCConverter.ToInt, and the remaining bytes are copied in
     * bulk until that length is reached and the CRC16 is checked.
     */
    private void handleReceivedPOSData(byte[] buffer, int size)
    {
        int idx = 0;

        if (LogUtils.isDebugCategoryEnabled(KDC_READER_READ))
        {
            for (int i = 0; i < size; i++)
            {

                Log.d(TAG, "Received: " + String.format("[%d][%d:%x]", i, buffer[i], buffer[i]));
            }

            Log.d(TAG, String.format("[State: " + agentState + "][Length: %d]", size));
        }

        while (size > idx)
        {
            // Check if it is a valid first byte(STX) of message or not.

            switch (rxBuffer.size())
            {
            // The switch uses the current frame size to decide how to handle the next input byte;
            // sizes 0 to 3 consume exactly one byte per pass, and input bytes before a 0x02 start
            // byte are skipped one at a time.
            case 0:
                if (buffer[idx] == 0x02)
                {
                    rxBuffer.put(buffer[idx++]);
                }
                else
                {
                    LOGD(KDC_READER, TAG, String.format(Locale.US, "Invalid Data Received(0) [%d:0x%x]", buffer[idx], buffer[idx]));
                    rxBuffer.clear();
                    idx++;
                }
                break;

            case 1:
                // A second byte other than 'S' or 'E' drops the started frame along with that
                // byte, and assembly waits for the next 0x02.
                if (buffer[idx] == 'S' || buffer[idx] == 'E')
                {
                    rxBuffer.put(buffer[idx++]);
                }
                else
                {
                    Log.w(TAG, String.format(Locale.US, "Invalid Data Received(1) [%d:0x%x]", buffer[idx], buffer[idx]));
                    rxBuffer.clear();
                    idx++;
                }
                break;

            case 2:
                rxBuffer.put(buffer[idx++]);
                break;

            case 3:
                rxBuffer.put(buffer[idx++]);
                byte[] _lengthOfMessage = new byte[2];

                _lengthOfMessage[0] = rxBuffer.get(2);
                _lengthOfMessage[1] = rxBuffer.get(3);
                // lengthOfMessage counts the whole frame, these four header bytes included.
                lengthOfMessage = KDCConverter.ToInt(_lengthOfMessage);
                break;

            default:
                // Copies as many bytes as the frame still needs from what is left of this chunk.
                // With lengthOfMessage 10, four bytes buffered and 20 input bytes left, 6 are
                // copied, and the remaining 14 start the next frame in later passes.
                int numberOfCopy = Math.min(size - idx, lengthOfMessage - rxBuffer.size());
                LOGD(KDC_READER, TAG, "Index: " + idx + " lenOfMessage: " + lengthOfMessage + " rxBuffer.size(): " + rxBuffer.size() + " num: " + numberOfCopy);
                if (numberOfCopy > 0)
                {
                    rxBuffer.put(buffer, idx, rxBuffer.size(), numberOfCopy);
                    idx += numberOfCopy;
                }
                else
                {
                    // When the frame needs no more bytes, one input byte is stepped over so the
                    // loop still advances.
                    idx++;
                }

                if (rxBuffer.size() == lengthOfMessage)
                {
                    // A frame that fails the CRC16 check is dropped whole, whatever the state.
                    if (!rxBuffer.isCRC16Valid())
                    {
                        rxBuffer.clear();
                        lengthOfMessage = 0;
                    }
                    else if (agentState == States.COMMAND_STATE)
                    {
                        // In COMMAND_STATE an 'S' frame is the command's reply: all
                        // lengthOfMessage bytes become resultBuffer, and the waiting thread is
                        // signalled.
                        if (rxBuffer.get(1) == 'S')
                        {
                            changeAgentState(States.IDLE_STATE);
                            changeCommandResponse(CommandResponse.SUCCESS);
                            synchronized (resultBufferLock)
                            {
                                resultBuffer = rxBuffer.get(0, lengthOfMessage);
                            }
                            rxBuffer.clear();
                            lengthOfMessage = 0;
                            sendSignal();
                        }
                        else
                        {
                            // Any other frame reaching this point has 'E' in byte 1, since only
                            // 'S' or 'E' pass that check; it goes to the listener as KPOSData and
                            // does not end the command wait.
                            byte[] recvData = rxBuffer.get(0, rxBuffer.size());
                            rxBuffer.clear();
                            lengthOfMessage = 0;

                            KDCConnectionAgentListener listener = wrListener.get();

                            if (listener != null)
                            {
                                listener.onDeviceDataReceived(new KPOSData(recvData, recvData.length));
                            }
                        }
                    }
                    else if (agentState == States.IDLE_STATE)
                    {
                        // An 'S' frame with no command waiting is dropped.
                        if (rxBuffer.get(1) == 'S')
                        {
                            Log.w(TAG, "Response message is not acceptable in the idle state.");
                            rxBuffer.clear();
                            lengthOfMessage = 0;
                        }
                        else
                        {
                            byte[] recvData = rxBuffer.get(0, rxBuffer.size());
                            rxBuffer.clear();
                            lengthOfMessage = 0;

                            KDCConnectionAgentListener listener = wrListener.get();

                            if (listener != null)
                            {
                                listener.onDeviceDataReceived(new KPOSData(recvData, recvData.length));
                            }
                        }
                    }
                    else
                    {
                        // In any other state, here WEDGE_STATE, the completed frame is dropped.
                        rxBuffer.clear();
                        lengthOfMessage = 0;
                        Log.w(TAG, "This received data cannot be processed in [" + agentState + "].");
                    }
                }
                else if (rxBuffer.size() > lengthOfMessage)
                {
                    // Reached when lengthOfMessage is smaller than the four header bytes already
                    // held, for example 3, so the frame can never match its length and is reset.
                    Log.e(TAG, "The size of rxBuffer can not be larger than length of message. reset.");
                    rxBuffer.clear();
                    lengthOfMessage = 0;
                }

                break;
            }
        }
    }

    /**
     * Builds a KDCData from the complete packet in rxBuffer, using packetInfo and deviceInfo to
     * pick the layout, then formats its record with makeRecord. Any exception during parsing marks
     * the data UNKNOWN, and the partly filled object is still returned.
     */
    private KDCData createKDCData()
    {
        int dataOffset = 0;
        KDCData kdcData = identifyKDCDataType();

        try
        {
            int packetLength = 0;
            int packetLengthChecksum = 0;   // sum of packet length + checksum

            if (kdcData.GetDataType() == KDCConstants.DataType.UHF_LIST)
            {
                // UHF list data follows the 3-byte length directly and is length - 3 bytes long,
                // so a length of 50 gives 47 bytes starting at offset 4.
                packetLengthChecksum = packetInfo.length - PACKET_LENGTH_SIZE;
            }
            else if (!deviceInfo.IsModel2D() && !packetInfo.isNFCPacket() && !deviceInfo.IsSamePacketFormat())    // 1D Packet
            {
                // 1D layout: the single byte at offset 4, plus one, gives the offset where the
                // timestamp starts. A value of 15 gives 16: data offset 6, 10 data bytes at 6 to
                // 15, and the timestamp at 16 to 19.
                byte[] packetLengthByte = rxBuffer.get(PACKET_HEADER_SIZE + PACKET_LENGTH_SIZE, PACKET_CHECKSUM_SIZE);
                packetLengthChecksum = KDCConverter.ToInt(packetLengthByte) + packetLengthByte.length;

                packetLength = packetLengthByte.length;
            }
            else    // 2D or NFC Packet
            {
                // 2D and NFC layout, also used when IsSamePacketFormat is true: the two bytes at 4
                // and 5 give that offset directly. A value of 20 gives data offset 7, 13 data
                // bytes at 7 to 19, and the timestamp at 20 to 23.
                byte[] packetLengthByte = rxBuffer.get(PACKET_HEADER_SIZE + PACKET_LENGTH_SIZE, PACKET_APP_DATA_SIZE);
                packetLengthChecksum = KDCConverter.ToInt(packetLengthByte);

                packetLength = packetLengthByte.length;
            }

            if (kdcData.GetDataType() == KDCConstants.DataType.UHF_LIST)
            {
                kdcData._dataLength = packetLengthChecksum;
                kdcData._rawData = rxBuffer.get(PACKET_HEADER_SIZE + PACKET_LENGTH_SIZE, kdcData._dataLength);
                kdcData.parseUHFList(deviceInfo);
            }
            else
            {
                dataOffset = PACKET_HEADER_SIZE + PACKET_LENGTH_SIZE + packetLength + PACKET_BARCODE_TYPE_SIZE;

                // Data
                kdcData._dataLength = packetLengthChecksum - dataOffset;

                if (kdcData.GetAppDataType() != KDCConstants.AppDataType.UNKNOWN)
                {
                    // When app data is present, its two bytes are not part of the data, so the
                    // timestamp moves two bytes earlier: offset 18 instead of 20 in the 2D
                    // example.
                    kdcData._dataLength -= PACKET_APP_DATA_SIZE;    // subtract 2 bytes (App. Data)
                }

                kdcData._rawData = rxBuffer.get(dataOffset, kdcData._dataLength);
                if (kdcData._rawData != null)
                {
                    // Decoded with the platform default charset.
                    kdcData._data = new String(kdcData._rawData); // Plain text data
                }
                // Timestamp
                kdcData._timestamp = KDCConverter.FourBytesToDateTime(rxBuffer.get(dataOffset + kdcData._dataLength, PACKET_TIMESTATMP_SIZE));

                KDCConnectionAgentListener listener = wrListener.get();

                if (listener != null)
                {
                    // MSR parsing asks the listener whether decryption is needed and for the key;
                    // without a listener this step is skipped.
                    kdcData.parseMSRData(listener.isDecryptRequired(), listener.requestDecryptKey());
                }
                if (packetInfo.isNFCPacket)
                {
                    kdcData.parseNFCData(deviceInfo);
                }

                kdcData.parseGPSData();
                kdcData.parseKeyEvent();
            }

            // Runs for UHF lists and other data alike; it reads syncOptions and deviceInfo, and an
            // exception here also ends as UNKNOWN.
            makeRecord(kdcData);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            kdcData._dataType = KDCConstants.DataType.UNKNOWN;
        }

        return kdcData;
    }

    /**
     * Builds the text record in field order: optional serial number, optional type, the data body,
     * optional GPS, optional timestamp and optional app quantity, separated by the data delimiter
     * and followed by the record delimiter. syncOptions turns the optional fields on.
     */
    private void makeRecord(KDCData kdcData)
    {
        StringBuilder record = new StringBuilder();

        String dataDelimiter = KDCReader.GetDataDelimiter(syncOptions.dataDelimiter);

        if (syncOptions.attachSerialNumber)
        {
            record.append(deviceInfo.GetSerialNumber());
            record.append(dataDelimiter);
        }

        if (syncOptions.attachType)
        {
            // The type field is the barcode symbology for BARCODE and the tag type for NFC and
            // UHF_LIST; other types add nothing, not even a delimiter.
            switch (kdcData._dataType)
            {
            case BARCODE:
                record.append(kdcData._barcodeSymbology);
                record.append(dataDelimiter);
                break;

            case NFC:
            case UHF_LIST:
                record.append(kdcData._nfcTag);
                record.append(dataDelimiter);
                break;

            default:
                break;
            }
        }

        switch (kdcData._dataType)
        {
        case NFC:
            // NFC body: the reversed UID, then _nfcData, with a delimiter between them only when
            // both exist.
            if (kdcData.GetNFCUIDReversed() != null)
            {
                record.append(kdcData.GetNFCUIDReversed());
                if (kdcData.GetNFCData() != null)
                {
                    record.append(dataDelimiter);
                }
            }
            if (kdcData.GetNFCData() != null)
            {
                record.append(kdcData._nfcData);
            }
            break;

        case MSR:
            record.append(kdcData.GetMSRData());
            break;

        case UHF_LIST:
        {
            ArrayList<String> uhfList = kdcData.GetUHFList();

            // For the RSSI list types, each tag is prefixed with its RSSI as two uppercase hex
            // digits: RSSI 200 and 45 with tags E2001 and E2002 and delimiter ',' give
            // C8E2001,2DE2002. Delimiters go between entries and never after the last one.
            if (kdcData.GetUHFListDataType() == KDCConstants.UHFDataType.RSSI_EPC
                    || kdcData.GetUHFListDataType() == KDCConstants.UHFDataType.RSSI_PC_EPC)
            {
                ArrayList<Integer> rssiList = kdcData.GetUHFRssiList();
                for (int i = 0; i < uhfList.size(); i++)
                {
                    record.append(String.format(Locale.ENGLISH, "%02X", rssiList.get(i)));
                    record.append(uhfList.get(i));
                    if (uhfList.size() > (i + 1))
                    {
                        record.append(dataDelimiter);
                    }
                }
            }
            else
            {
                for (int i = 0; i < uhfList.size(); i++)
                {
                    record.append(uhfList.get(i));
                    if (uhfList.size() > (i + 1))
                    {
                        record.append(dataDelimiter);
                    }
                }
            }
            break;
        }
        default:
            record.append(kdcData.GetData());
            break;
        }

        // Location
        if (syncOptions.attachLocation && kdcData._gpsData != null)
        {
            // GPS data is appended only when it is enabled and present, and the timestamp below
            // follows the same rule.
            record.append(dataDelimiter);
            record.append(kdcData._gpsData);
        }

        // Timestamp
        if (syncOptions.attachTimestamp && kdcData._timestamp != null)
        {
            record.append(dataDelimiter);
            record.append(kdcData._timestamp);
        }

        // App. Quantity
        if (kdcData.GetAppDataType() != KDCConstants.AppDataType.UNKNOWN)
        {
            // The app quantity is added only when the packet had app data and attachAppQuantity is
            // set.
            if (syncOptions.attachAppQuantity)
            {
                record.append(dataDelimiter);
                record.append(kdcData.GetAppQuantity());
            }
        }

        // Record Delimiter
        record.append(KDCReader.GetRecordDelimiter(syncOptions.recordDelimiter));

        kdcData._record = record.toString();
    }

    /**
     * Creates the KDCData and sets its type from the packet's type byte; with no deviceInfo it
     * returns the object without setting a type. UHF list packets are classified from the header
     * alone. The remaining checks run in a fixed order (barcode, NFC, plain MSR, encrypted MSR,
     * GPS, key event), and the first match wins.
     */
    private KDCData identifyKDCDataType()
    {
        KDCData kdcData = new KDCData();

        if (deviceInfo != null)
        {
            if (packetInfo.isUHFListPacket())
            {
                kdcData._dataType = KDCConstants.DataType.UHF_LIST;
                kdcData._nfcTag = KDCConstants.NFCTag.RFID;

                return kdcData;
            }

            int type;

            if (deviceInfo.IsModel2D() || packetInfo.isNFCPacket())
            {
                // rxBuffer.get returns a byte, so type is signed and ranges from -128 to 127.
                type = rxBuffer.get(PACKET_HEADER_SIZE + PACKET_LENGTH_SIZE + PACKET_BARCODE_TYPE_SIZE * 2);   // Position of barcode type byte 2D and NFC
            }
            else
            {
                type = rxBuffer.get(PACKET_HEADER_SIZE + PACKET_LENGTH_SIZE + PACKET_BARCODE_TYPE_SIZE);   // Position of barcode type byte 1D
            }

            // IsSamePacketFormat overrides the model check and always reads the type at offset 6.
            if(deviceInfo.IsSamePacketFormat())
            {
                type = rxBuffer.get(PACKET_HEADER_SIZE + PACKET_LENGTH_SIZE + PACKET_BARCODE_TYPE_SIZE * 2);
            }

            if (kdcData.IsBarcodeData(deviceInfo.IsModel2D(), type))
            {
                kdcData._dataType = KDCConstants.DataType.BARCODE;

                try
                {
                    if (deviceInfo.IsModel2D())
                    {
                        // A type outside the map, such as a negative byte value, is caught below
                        // and gives UNDEFINED.
                        kdcData._barcodeSymbology = KDCData._cameraSymbologyMap[type];
                    }
                    else
                    {
                        kdcData._barcodeSymbology = KDCData._laserSymbologyMap[type];
                    }
                }
                catch (ArrayIndexOutOfBoundsException e)
                {
                    e.printStackTrace();
                    kdcData._barcodeSymbology = KDCConstants.Symbology.UNDEFINED;
                }
            }
            else if (kdcData.IsNFCData(type))
            {
                kdcData._dataType = KDCConstants.DataType.NFC;
                // The NFC tag table is indexed from type 112, so type 112 maps to entry 0.
                kdcData._nfcTag = KDCData._nfcTagType[type - 112];
            }
            else if (kdcData.IsMSRNonEncrypted(type))
            {
                kdcData._dataType = KDCConstants.DataType.MSR;
            }
            else if (kdcData.IsMSREncrypted(type))
            {
                kdcData._dataType = KDCConstants.DataType.MSR;
                kdcData._isEncrypted = true;
            }
            else if (kdcData.IsGPSData(deviceInfo.IsModel2D(), type))
            {
                kdcData._dataType = KDCConstants.DataType.GPS;
            }
            else if (kdcData.isKeyEvent(type))
            {
                kdcData._dataType = KDCConstants.DataType.KEY_EVENT;
            }
            else
            {
                kdcData._dataType = KDCConstants.DataType.UNKNOWN;

                // Application data at the end of the packet
                if (deviceInfo.IsDisp())
                {
                    // For display devices the app data is the two bytes that end at the packet's
                    // 24-bit length value, so length 30 reads offsets 28 and 29.
                    int packetLength = KDCConverter.ToInt(rxBuffer.get(PACKET_HEADER_SIZE, PACKET_LENGTH_SIZE));
                    byte[] appData = rxBuffer.get(packetLength - PACKET_APP_DATA_SIZE, PACKET_APP_DATA_SIZE);

                    kdcData.parseApplicationData(deviceInfo.IsModel2D(), type, appData, PACKET_APP_DATA_SIZE);
                }
            }
        }

        return kdcData;
    }

    /**
     * Condition.signalAll requires holding cmdLock, so the lock is taken first. This blocks until
     * a thread that is between its write and its await releases the lock inside await, and then
     * every waiter is woken.
     */
    private void sendSignal()
    {
        LOGD(KDC_READER_LOCK, TAG, "cmdLock cnt:" + cmdLock.getHoldCount());

        cmdLock.lock();

        try
        {
            cmdCond.signalAll();
        }
        finally
        {
            cmdLock.unlock();
        }
    }

    /**
     * Reads the weak reference on each call, so it returns false when the connection is cleared or
     * collected as well as when it reports disconnected.
     */
    private boolean checkConnected()
    {
        KDCConnection connection = wrConnection.get();
        return (connection != null && connection.isConnected());
    }

    /**
     * Only the bytes are cleared; agentState, packetInfo and lengthOfMessage keep their values.
     */
    public void clearBuffer()
    {
        this.rxBuffer.clear();
    }

    /**
     * Entry point for every received chunk; without deviceInfo the bytes are parsed as KDC data.
     */
    @Override
    public void onHandleReceivedData(byte[] buffer, int length)
    {
        if (deviceInfo != null && deviceInfo.IsPOS())
        {
            handleReceivedPOSData(buffer, length);
        }
        else
        {
            handleReceivedKDCData(buffer, length);
        }
    }

    /**
     * Runs the wakeup exchange with timing chosen by the caller and records its progress in a
     * WakeResult. startWaitMillis is used as the number of zero bytes sent first (none if it is 0
     * or less), retryWaitMillis is the wait after each 'W', and retryCount is the number of
     * passes, with at least one pass made. Unlike wakeupKDC, it does not ask the connection
     * whether a wakeup is needed.
     */
    WakeResult doWakeupTest(int startWaitMillis, int retryWaitMillis, int retryCount)
    {
        KDCConnection connection = wrConnection.get();
        WakeResult wakeResult = new WakeResult();
        boolean result = false;

        rxBuffer.clear();

        changeAgentState(States.COMMAND_STATE);

        cmdLock.lock();

        // Started after cmdLock is taken, so the recorded times begin just before the zero bytes
        // are written.
        wakeResult.start();

        try
        {
            // Send Null characters prior to 'W'.
            if (checkConnected() && startWaitMillis > 0)
            {
                byte[] nullCharacters = new byte[startWaitMillis];
                Arrays.fill(nullCharacters, (byte) 0);

                connection.writeCommand(nullCharacters, 10);
            }

            int ackCount = 0;

            do
            {
                if (checkConnected())
                {
                    LOGD(KDC_READER, TAG, "WakeupKDC");

                    if (connection.writeCommand("W".getBytes(), 10))
                    {
                        ackCount++;
                        // A try timestamp is recorded only for 'W' writes that succeeded, matching
                        // ackCount.
                        wakeResult.addTryTimestamp();
                    }

                    long time = System.currentTimeMillis();
                    boolean waitResult = cmdCond.await(retryWaitMillis, TimeUnit.MILLISECONDS);
                    LOGD(KDC_READER_LOCK, TAG, "cmdCond ret:" + waitResult + " " + (System.currentTimeMillis() - time) + "ms");
                }

                if (commandResponse == CommandResponse.SUCCESS)
                {
                    // The first SUCCESS and each drained extra success ACK add an ack timestamp,
                    // so the result holds one try timestamp per written 'W' and one ack timestamp
                    // per success ACK seen.
                    wakeResult.addAckTimestamp();
                    result = true;

                    while (ackCount > 1 && checkConnected())
                    {
                        ackCount--;

                        changeAgentState(States.COMMAND_STATE);

                        long time = System.currentTimeMillis();
                        boolean waitResult = cmdCond.await(retryWaitMillis, TimeUnit.MILLISECONDS);
                        LOGD(KDC_READER_LOCK, TAG, "cmdCond ret:" + waitResult + " " + (System.currentTimeMillis() - time) + "ms");

                        // A FAIL while draining records nothing and does not stop the loop.
                        if (commandResponse == CommandResponse.NONE)
                        {
                            break;
                        }
                        else if (commandResponse == CommandResponse.SUCCESS)
                        {
                            wakeResult.addAckTimestamp();
                        }
                    }
                }
                else if (commandResponse == CommandResponse.FAIL)
                {
                    changeAgentState(States.COMMAND_STATE);
                }
            }
            while (checkConnected() && --retryCount > 0 && !result);
        }
        catch (IOException | RemoteException | NullPointerException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        finally
        {
            cmdLock.unlock();
        }

        // Ends in IDLE_STATE even after an exception, as wakeupKDC does.
        changeAgentState(States.IDLE_STATE);

        return wakeResult;
    }
}
