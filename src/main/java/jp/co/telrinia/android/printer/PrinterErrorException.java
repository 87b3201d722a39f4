package jp.co.telrinia.android.printer;

/**
 * プリンターエラー例外
 */
public class PrinterErrorException extends Exception {

    /**
     * シリアルID
     */
    private static final long serialVersionUID = 1840655007872664450L;

    /**
     * コンストラクタ
     */
    public PrinterErrorException() {
        // Printer throws this when a NAK arrives instead of ACK. This form takes its text from
        // ExceptionMessages, so all such errors share one message.
        super(ExceptionMessages.getPrinterErrorString());
    }

    /**
     * コンストラクタ
     *
     * @param message 例外時のメッセージ
     */
    public PrinterErrorException(final String message) {
        super(message);
    }

    /**
     * コンストラクタ
     *
     * @param message 例外時のメッセージ
     * @param cause   例外時の原因
     */
    public PrinterErrorException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * コンストラクタ
     *
     * @param cause 例外時の原因
     */
    public PrinterErrorException(final Throwable cause) {
        super(cause);
    }
}
