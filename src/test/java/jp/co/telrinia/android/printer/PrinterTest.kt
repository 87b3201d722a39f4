/*
 * Tests exercise TcpPrinter and BluetoothPrinter, and BluetoothFinder on Robolectric's Bluetooth
 * shadows. TcpPrinter runs against a local StandInPrinter listening on a TCP port. Blocking calls
 * are checked directly. The bridge overloads report through their functors on the main Looper, so
 * awaitMain idles that Looper until a recorded call appears. Each test creates its functors
 * through fn, so that stopPrinter can close the device, dispose those functors and reset the
 * recorded calls. What the printer classes parse depends on the frames the device stores per page
 * and the status replies a test sets on it.
 */
package jp.co.telrinia.android.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Looper
import dalrira.NativeFunctor
import dalrira.impl.jp.co.sato.android.printer.OnCancelPrintListener as CancelBridge
import dalrira.impl.jp.co.sato.android.printer.OnConnectListener as ConnectBridge
import dalrira.impl.jp.co.sato.android.printer.OnDiscoverListener as DiscoverBridge
import dalrira.impl.jp.co.sato.android.printer.OnGetStatusListener as StatusBridge
import dalrira.impl.jp.co.sato.android.printer.OnWriteDataListener as WriteDataBridge
import dalrira.impl.jp.co.sato.android.printer.OnWritePrintCommandListener as PrintBridge
import engine.ShadowNativeFunctor
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import printer.StandInPrinter
import printer.StandInPrinter.ACK
import printer.StandInPrinter.ENQ
import printer.StandInPrinter.ETX
import printer.StandInPrinter.NAK
import printer.StandInPrinter.STX
import printer.StandInPrinter.status3
import printer.StandInPrinter.status4

@RunWith(RobolectricTestRunner::class)
class PrinterTest {
    private val device = StandInPrinter()

    /**
     * Holds the functors made by fn so they can be disposed once the test ends.
     */
    private val functors = mutableListOf<NativeFunctor>()

    /**
     * JUnit creates a new instance for each test, so this clears any calls recorded before the
     * test starts.
     */
    init {
        ShadowNativeFunctor.reset()
    }

    /** A functor that is disposed after the test, so that no finalizer reports it to a later test. */
    private fun fn(pointer: Long) = NativeFunctor(pointer).also { functors += it }

    @After
    fun stopPrinter() {
        device.close()
        functors.forEach { it.dispose() }
        ShadowNativeFunctor.reset()
    }

    /**
     * Opens a blocking connection to the device on the loopback address.
     */
    private fun connect(protocol: PrinterProtocolType, crc: Boolean) =
        TcpPrinter("127.0.0.1", device.port(), protocol, crc).apply { connect() }

    private fun params(pointer: Long) = ShadowNativeFunctor.paramsOf(pointer)

    /**
     * Returns the first argument of the first recorded call; each call's arguments are kept as an
     * array.
     */
    private fun firstArg(pointer: Long) = (params(pointer)[0] as Array<*>)[0]

    /** Runs the main Looper, where the listeners are called back, until [done]. */
    private fun awaitMain(done: () -> Boolean) {
        // Polls until done is true and gives up after five seconds. Between checks it idles the
        // main Looper and sleeps 10 ms so the callback can arrive.
        val deadline = System.currentTimeMillis() + 5000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "no callback" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun theEngineConnectsPrintsReadsStatusCancelsExchangesAndCloses() {
        device.crc = true
        val tcp = TcpPrinter("127.0.0.1", device.port(), PrinterProtocolType.STATUS_3, true)
        // ConnectBridge takes the success functor first and the failure functor second, as the
        // refused-connection test shows. The print, status and write-data bridges take them the
        // other way round. That is why 4, 6 and 10 are awaited while 3, 5 and 9 must stay empty.
        tcp.connect(ConnectBridge(fn(1), fn(2)))
        awaitMain { params(1).isNotEmpty() }
        assertTrue(tcp.isConnected)

        tcp.writePrintCommand("ABC".toByteArray(), PrintBridge(fn(3), fn(4)))
        awaitMain { params(4).isNotEmpty() }
        // With CRC on, the device stores STX, the payload and ETX, followed by two more bytes.
        assertArrayEquals(byteArrayOf(STX, 'A'.code.toByte(), 'B'.code.toByte(), 'C'.code.toByte(), ETX, 0x19, 0xC5.toByte()), device.pages[0])

        device.status = status3("07", 0x47, 12)
        tcp.getStatus(StatusBridge(fn(5), fn(6)))
        awaitMain { params(6).isNotEmpty() }
        val status = firstArg(6) as PrinterStatus
        assertEquals(PrinterDetailStatusType.ONLINE_PRINTING, status.detailStatus)
        assertEquals("07", status.jobIdNumber)
        assertEquals(12, status.remainingQuantity)

        // CancelBridge, like ConnectBridge, puts success first, so functor 7 is the one awaited,
        // and the device counts one cancel.
        tcp.cancelPrint(CancelBridge(fn(7), fn(8)))
        awaitMain { params(7).isNotEmpty() }
        assertEquals(1, device.cancels())

        // ENQ is sent and the reply is read up to the terminator ETX. The reply equals STX, then
        // the status set above, then ETX.
        tcp.writeData(byteArrayOf(ENQ), -1, byteArrayOf(ETX), WriteDataBridge(fn(9), fn(10)))
        awaitMain { params(10).isNotEmpty() }
        assertArrayEquals(byteArrayOf(STX) + status3("07", 0x47, 12) + byteArrayOf(ETX), firstArg(10) as ByteArray)

        var closedOn: Thread? = null
        // The thread the close listener runs on is recorded, which shows that it runs on the main
        // Looper's thread.
        tcp.close(OnCloseListener { closedOn = Thread.currentThread() })
        awaitMain { closedOn != null }
        assertSame(Looper.getMainLooper().thread, closedOn)
        assertFalse(tcp.isConnected)
        // None of the bridges' other functors were called.
        listOf(2L, 3L, 5L, 8L, 9L).forEach { assertTrue(params(it).isEmpty()) }
    }

    @Test
    fun pagesAreFramedAsThePrinterReceivesThem() {
        val tcp = connect(PrinterProtocolType.STATUS_3, false)
        // Framing is on by default, so the payload is wrapped in STX and ETX. With false the bytes
        // are sent exactly as given, and the caller has to supply the frame.
        tcp.writePrintCommand("ABC".toByteArray())
        tcp.writePrintCommand(byteArrayOf(STX, 'X'.code.toByte(), ETX), false)
        assertArrayEquals(byteArrayOf(STX, 'A'.code.toByte(), 'B'.code.toByte(), 'C'.code.toByte(), ETX), device.pages[0])
        assertArrayEquals(byteArrayOf(STX, 'X'.code.toByte(), ETX), device.pages[1])
        tcp.close()

        device.crc = true
        val withCrc = connect(PrinterProtocolType.STATUS_3, true)
        // A single unframed byte with framing off is rejected before it reaches the device, which
        // still holds only the two earlier pages.
        assertThrows(IllegalArgumentException::class.java) { withCrc.writePrintCommand(byteArrayOf(1), false) }
        withCrc.close()
        assertEquals(2, device.pages.size)
    }

    @Test
    fun statusRepliesAreParsedIntoPrinterStatus() {
        val tcp = connect(PrinterProtocolType.STATUS_3, false)
        device.status = status3("01", 0x41, 0)
        val idle = tcp.status
        assertEquals(PrinterOnlineStatusType.ONLINE, idle.onlineStatus)
        assertEquals(PrinterDetailStatusType.ONLINE_IDLE, idle.detailStatus)
        assertTrue(idle.isSendable)

        device.status = status3("02", 0x62, 5)
        val headOpen = tcp.status
        assertEquals(PrinterOnlineStatusType.ERROR, headOpen.onlineStatus)
        assertEquals(PrinterDetailStatusType.ERROR_HEAD_OPEN, headOpen.detailStatus)
        assertFalse(headOpen.isSendable)
        assertFalse(headOpen.isUnrecoverableError)
        // Changing only the status byte of the reply makes the same error count as unrecoverable.
        device.status = status3("02", 0x67, 5)
        assertTrue(tcp.status.isUnrecoverableError)

        device.status = status3("03", 0x46, 0)
        // This reply makes reading the status fail with an IOException.
        assertThrows(IOException::class.java) { tcp.status }
        tcp.close()

        device.pageReply = 0
        val four = connect(PrinterProtocolType.STATUS_4, false)
        four.writePrintCommand("P".toByteArray())
        // A STATUS_4 reply also carries a job name, which comes back padded with spaces.
        device.status = status4("04", 0x45, 3, "LABEL")
        val stopped = four.status
        assertEquals(PrinterDetailStatusType.ONLINE_IDLE, stopped.detailStatus)
        assertTrue(stopped.stopStatus)
        assertEquals(3, stopped.remainingQuantity)
        assertEquals("LABEL           ", String(stopped.jobName))
        four.close()
    }

    @Test
    fun nakSilenceAndCancelReachTheCaller() {
        val tcp = connect(PrinterProtocolType.STATUS_3, false)
        // When a page is answered with NAK, writePrintCommand throws PrinterErrorException.
        device.pageReply = NAK
        assertThrows(PrinterErrorException::class.java) { tcp.writePrintCommand("A".toByteArray()) }

        device.silent = true
        // A silent device with a 300 ms read timeout makes the status read throw
        // ReadTimeoutException. The timeout is then raised again so the next steps are not cut
        // short.
        tcp.readTimeout = 300
        assertThrows(ReadTimeoutException::class.java) { tcp.status }

        device.silent = false
        tcp.readTimeout = 10000
        tcp.cancelPrint()
        // Cancelling sends CAN as the last byte, and the device counts one cancel.
        assertEquals(StandInPrinter.CAN, device.received().last())
        assertEquals(1, device.cancels())

        tcp.close()
        // After close, cancelPrint throws an IOException.
        assertThrows(IOException::class.java) { tcp.cancelPrint() }
    }

    @Test
    fun aBridgeForwardsConnectFailureToItsExceptionFunctor() {
        // The port is read before the device closes, so the connection is refused. The IOException
        // goes to failure functor 22 and never to 21.
        val port = device.port()
        device.close()
        val bridge = ConnectBridge(fn(21), fn(22))
        TcpPrinter("127.0.0.1", port, PrinterProtocolType.STATUS_3, false).connect(bridge)
        awaitMain { params(22).isNotEmpty() }
        assertTrue(firstArg(22) is IOException)
        assertTrue(params(21).isEmpty())
        bridge.resetFunctor()
        assertTrue(ShadowNativeFunctor.disposed.containsAll(listOf(21L, 22L)))
    }

    @Test
    fun bluetoothPrintingAndDiscoveryRunOnRobolectricsShadows() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // The adapter starts out disabled, so connecting fails with an IOException.
        assertThrows(IOException::class.java) { BluetoothPrinter("00:11:22:AA:BB:CC", PrinterProtocolType.STATUS_4, false).connect() }
        shadowOf(adapter).setEnabled(true)
        // Once the adapter is enabled, a lowercase address still fails with an IOException.
        assertThrows(IOException::class.java) { BluetoothPrinter("00:11:22:aa:bb:cc", PrinterProtocolType.STATUS_4, false).connect() }
        val bt = BluetoothPrinter("00:11:22:AA:BB:CC", PrinterProtocolType.STATUS_4, false)
        bt.connect()
        assertTrue(bt.isConnected)
        val socket = shadowOf(ReflectionHelpers.getField<BluetoothSocket>(bt, "mBluetoothSocket"))
        // The write waits for the printer's answer. This thread therefore reads the bytes sent out
        // until it sees ETX, then feeds ACK back.
        Thread {
            while (socket.outputStreamSink.read() != ETX.toInt()) Unit
            socket.inputStreamFeeder.write(ACK.toInt())
        }.start()
        bt.writePrintCommand("A".toByteArray())
        bt.close()
        assertFalse(bt.isConnected)

        val app = RuntimeEnvironment.getApplication()
        val finder = BluetoothFinder(app)
        assertTrue(finder.discover(DiscoverBridge(fn(31), fn(32), fn(33))))
        val found = adapter.getRemoteDevice("00:11:22:AA:BB:CC")
        // The same device is announced twice, yet functor 32 receives it only once. The finished
        // broadcast calls functor 33 once, and functor 31 is never called.
        repeat(2) { app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found)) }
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(found), params(32).map { (it as Array<*>)[0] })
        assertEquals(1, params(33).size)
        assertTrue(params(31).isEmpty())
    }
}
