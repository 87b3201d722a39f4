/*
 * Signals a failed barcode check-digit calculation as a FieldValueException. Constructors without
 * a message take their text from ExceptionMessages, and those given a Throwable keep it as the
 * cause.
 */
package jp.co.telrinia.smapri;

/**
 * バーコードのチェックデジット計算で例外が発生したときに投げられる例外です。
 */
public class BarcodeCheckDigitException extends FieldValueException {

    private static final long serialVersionUID = 9180044993545867996L;

    public BarcodeCheckDigitException() {
        super(ExceptionMessages.getFieldValueBarcodeCheckDigitCalculationErrorString());
    }

    public BarcodeCheckDigitException(String detailMessage) {
        super(detailMessage);
    }

    public BarcodeCheckDigitException(String detailMessage,
                                      Throwable throwable) {
        super(detailMessage, throwable);
    }

    public BarcodeCheckDigitException(Throwable throwable) {
        super(ExceptionMessages.getFieldValueBarcodeCheckDigitCalculationErrorString(),
            throwable);
    }

}
