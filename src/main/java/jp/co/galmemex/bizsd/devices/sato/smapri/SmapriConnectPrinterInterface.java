package jp.co.galmemex.bizsd.devices.sato.smapri;

import androidx.annotation.Keep;

/**
 * Called back by SmapriInterop.connectPrinter, on the thread that connects.
 */
@Keep
public interface SmapriConnectPrinterInterface {
    void onConnect();

    void onException(String message);
}
