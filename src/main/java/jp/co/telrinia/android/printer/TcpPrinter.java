package jp.co.telrinia.android.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP/IP printer
 * <p>
 * Example of use.
 * <br>
 * <pre>
 * {@code
 * (String hostName, int port, PrinterProtocolType protocolType, boolean crcEnabled)
 * ------------------------------------------------------------------------------------
 *
 * "192.168.0.1", 9100, PrinterProtocolType.STREAMLINE, false
 * port 9100.
 *
 * "192.168.0.1", 9100, PrinterProtocolType.SBPL, true
 * port 9100. CRC mode is enabled.
 *
 * (String host,
 * int port,
 * PrinterProtocolType protocolType,
 * boolean crcEnabled,
 * int connectionTimeout)
 * ------------------------------------------------------------------------------------
 *
 * "192.168.0.1", 9100, PrinterProtocolType.STREAMLINE, false, 5000
 * port 9100.
 * Set the connection timeout to 5 seconds.
 * }</pre>
 */

public class TcpPrinter extends Printer {
  /**
   * Constructor
   * @param hostName 印刷先のホスト名
   * @param port 印刷先のポート番号
   * @param protocolType プリンタのプロトコルタイプ
   * @param crcEnabled true：CRCモード有効、false：無効
   */
  public TcpPrinter(String hostName,
                    int port,
                    PrinterProtocolType protocolType,
                    boolean crcEnabled) {
    super(protocolType, PrinterInterfaceType.TCP_IP, crcEnabled);
    mHost = hostName;
    mPort = port;
    // A value of -1 marks that no connection timeout is set, and connect then uses the blocking
    // form.
    mConnectionTimeout = -1;
    mSocket = null;
  }


  /**
   * Constructor
   * @param hostName 印刷先のホスト名
   * @param port 印刷先のポート番号
   * @param protocolType プリンタのプロトコルタイプ
   * @param crcEnabled true：CRCモード有効、false：無効
   * @param connectionTimeout 接続タイムアウト時間[msec]
   */
  public TcpPrinter(String hostName,
                    int port,
                    PrinterProtocolType protocolType,
                    boolean crcEnabled,
                    int connectionTimeout) {
    super(protocolType, PrinterInterfaceType.TCP_IP, crcEnabled);
    mHost = hostName;
    mPort = port;
    mConnectionTimeout = connectionTimeout;
    mSocket = null;
  }

  /**
   * Get connection state
   * @return true; connecting, false; not connecting
   */
  @Override
  public synchronized boolean isConnected() {
    // The printer reports connected only when a socket exists and the base class also considers it
    // connected.
    if (mSocket == null) {
      return false;
    }
    if (!super.isConnected()) {
      return false;
    }
    return true;
  }

  /**
   * 接続を行う<br>
   * 接続タイムアウト時間が設定されている場合、経過すると IOException が発生する
   */
  @Override
  public synchronized void connect() throws IOException {
    // A socket left over from a failed or dropped connection is closed and replaced. A live
    // connection is never replaced and raises an error instead.
    if (mSocket != null) {
      if (super.isConnected()) {
        throw new IOException(ExceptionMessages.getConnectionAlreadyOpenedString());
      }
      else {
        // Cancel due to connection failure or disconnection
        close();
      }
    }
    prepareToConnect();
    String host = mHost;
    // InetAddress.getByName(null) returns the loopback address, so a null host name connects to
    // the local device.
    if (host == null) {
      InetAddress inetAddress = InetAddress.getByName(null);
      host = inetAddress.getHostAddress();
    }
    InetSocketAddress inetSocketAddress = null;
    try {
      // Ports outside 0 to 65535 make this constructor throw IllegalArgumentException. That
      // exception is rethrown as IOException so callers handle a single exception type.
      inetSocketAddress = new InetSocketAddress(host, mPort);
    }
    catch (IllegalArgumentException exception) {// Invalid parameter
      throw new IOException(ExceptionMessages.getInvalidHostOrPortString());
    }
    Socket socket = new Socket();
    // A negative value means no timeout. A value of 0 also waits indefinitely under
    // Socket.connect. For example, 5000 gives up after 5 seconds with a SocketTimeoutException,
    // which is a subclass of IOException.
    if (mConnectionTimeout < 0) {// When not set, connection timeout is not used
      socket.connect(inetSocketAddress);
    }
    else {
      socket.connect(inetSocketAddress, mConnectionTimeout);
    }
    // mSocket is assigned only after connect succeeds. A failed or timed-out connect leaves
    // mSocket null, so isConnected stays false.
    mSocket = socket;
    // Reception starts only after mSocket is set, because getInputStream returns null while
    // mSocket is null.
    startReceive();
  }

  /**
   * Disconnect
   */
  @Override
  public synchronized void close() {
    if (mSocket != null) {
      try {
        // The socket is shut down before close. A failure during shutdown is logged and does not
        // stop the socket from being closed.
        if (mSocket.isOutputShutdown() == false) {
          mSocket.shutdownOutput();
        }
        if (mSocket.isInputShutdown() == false) {
          mSocket.shutdownInput();
        }
      }
      catch (IOException exception) {
        exception.printStackTrace();
      }
      try {
        mSocket.close();
      }
      catch (IOException exception) {
        exception.printStackTrace();
      }
      mSocket = null;

      // The base close runs only when a socket existed, so calling close twice is harmless.
      super.close();
    }
  }

  /**
   * Get host name
   * @return Host name
   */
  public synchronized String getHostName() {
    return mHost;
  }

  /**
   * Get port number
   * @return Port number
   */
  public synchronized int getPort() {
    return mPort;
  }

  /**
   * Get connection timeout
   * @return 接続タイムアウト時間(ミリ秒)
   */
  public synchronized int getConnectionTimeout() {
    return mConnectionTimeout;
  }

  /**
   * Get information about the printer as a string
   * <pre>
   * TcpPrinter [HostName:[IP address or host name], Port:[port number], Protocol:[Protocol], CrcEnabled:[CRC Enable], ConnectionTimeout: [Connection timeout]]
   * </pre>
   *
   * @return Printer information string
   */
  @Override
  public String toString() {
    // Each field is read through its own synchronized getter, so the values are not taken as a
    // single snapshot.
    String hostName = getHostName();
    int port = getPort();
    PrinterProtocolType protocolType = getProtocol();
    boolean crcEnabled = isCrcEnabled();
    int connectionTimeout = getConnectionTimeout();
    String text = getClass().getSimpleName();
    text += " [";
    text += "HostName:" + hostName;
    text += ", ";
    text += "Port:" + Integer.toString(port);
    text += ", ";
    text += "Protocol:" + protocolType.toString();
    text += ", ";
    text += "CrcEnabled:" + Boolean.toString(crcEnabled);
    text += ", ";
    text += "ConnectionTimeout: "+Integer.toString(connectionTimeout);
    text += "]";
    return text;
  }

  @Override
  protected InputStream getInputStream() throws IOException {
    // This returns null before connect and after close.
    if (mSocket == null) {
      return null;
    }
    return mSocket.getInputStream();
  }

  @Override
  protected OutputStream getOutputStream() throws IOException {
    if (mSocket == null) {
      return null;
    }
    return mSocket.getOutputStream();
  }

  private String mHost;
  private int mPort;
  private int mConnectionTimeout;
  private Socket mSocket;
}
