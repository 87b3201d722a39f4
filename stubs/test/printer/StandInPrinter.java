/*
 * Stand-in for a label printer on TCP (the device is not rebuilt here): a small server on 127.0.0.1
 * that answers STX page ETX [CRC-16] with ACK/NAK, ENQ with STX status ETX, and CAN with ACK.
 */
package printer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StandInPrinter implements Closeable {
    public static final byte STX = 0x02, ETX = 0x03, ENQ = 0x05, ACK = 0x06, NAK = 0x15, CAN = 0x18;

    /** Two CRC bytes follow each page's ETX; a page whose CRC does not match is answered NAK. */
    public volatile boolean crc;
    /** The answer to a page: ACK, NAK, or 0 for none (STATUS_4 over TCP answers no page). */
    public volatile byte pageReply = ACK;
    /** Answers nothing at all. */
    public volatile boolean silent;
    /** The status payload sent between STX and ETX in answer to ENQ. */
    public volatile byte[] status = status3("00", 0x41, 0);

    /** Each page as received, frame and CRC included. */
    public final List<byte[]> pages = Collections.synchronizedList(new ArrayList<>());
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int cancels;
    private final ServerSocket server;
    private final List<Socket> clients = new ArrayList<>();

    public StandInPrinter() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "stand-in printer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Every byte received so far, on all connections. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    public synchronized int cancels() {
        return cancels;
    }

    /** STATUS_3 payload: 2-character job id, status code, 6-digit remaining quantity (9 bytes). */
    public static byte[] status3(String jobId, int code, int remaining) {
        byte[] id = jobId.getBytes(StandardCharsets.US_ASCII);
        byte[] quantity = String.format("%06d", remaining).getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[9];
        System.arraycopy(id, 0, data, 0, 2);
        data[2] = (byte) code;
        System.arraycopy(quantity, 0, data, 3, 6);
        return data;
    }

    /** STATUS_4 payload: the STATUS_3 fields and a 16-byte job name padded with spaces (25 bytes). */
    public static byte[] status4(String jobId, int code, int remaining, String jobName) {
        byte[] data = new byte[25];
        System.arraycopy(status3(jobId, code, remaining), 0, data, 0, 9);
        byte[] name = String.format("%-16s", jobName).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, data, 9, 16);
        return data;
    }

    /** CRC-16 (polynomial 0x8005 reflected, initial 0) of the bytes after STX through ETX, high byte first. */
    public static byte[] crc16(byte[] data, int from, int to) {
        int value = 0;
        for (int i = from; i < to; i++) {
            value ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                value = (value & 1) != 0 ? (value >>> 1) ^ 0xA001 : value >>> 1;
            }
        }
        return new byte[] { (byte) (value >> 8), (byte) value };
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                synchronized (this) {
                    clients.add(socket);
                }
                Thread reader = new Thread(() -> serve(socket), "stand-in printer connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            ByteArrayOutputStream page = null;
            int crcBytesLeft = 0;
            int b;
            while ((b = in.read()) >= 0) {
                synchronized (this) {
                    received.write(b);
                }
                if (page != null) {
                    page.write(b);
                    if (crcBytesLeft > 0) {
                        crcBytesLeft--;
                    } else if (b == ETX) {
                        crcBytesLeft = crc ? 2 : 0;
                    } else {
                        continue;
                    }
                    if (crcBytesLeft == 0) {
                        answerPage(page.toByteArray(), out);
                        page = null;
                    }
                } else if (b == STX) {
                    page = new ByteArrayOutputStream();
                    page.write(b);
                } else if (b == ENQ) {
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    reply.write(STX);
                    reply.write(status);
                    reply.write(ETX);
                    answer(reply.toByteArray(), out);
                } else if (b == CAN) {
                    synchronized (this) {
                        cancels++;
                    }
                    answer(new byte[] { ACK }, out);
                }
            }
        } catch (IOException ignored) {
            // the client closed the connection
        }
    }

    private void answerPage(byte[] frame, OutputStream out) throws IOException {
        synchronized (this) {
            pages.add(frame);
        }
        byte reply = pageReply;
        if (crc) {
            byte[] expected = crc16(frame, 1, frame.length - 2);
            if (expected[0] != frame[frame.length - 2] || expected[1] != frame[frame.length - 1]) {
                reply = NAK;
            }
        }
        if (reply != 0) {
            answer(new byte[] { reply }, out);
        }
    }

    private void answer(byte[] bytes, OutputStream out) throws IOException {
        if (!silent) {
            out.write(bytes);
            out.flush();
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        synchronized (this) {
            for (Socket socket : clients) {
                socket.close();
            }
        }
    }
}
