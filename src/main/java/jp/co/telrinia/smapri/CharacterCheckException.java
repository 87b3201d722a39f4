/*
 * Signals an input value that fails a character-class check. As an InputCheckException subtype it
 * can be caught with the other input checks, and its constructors only pass their arguments to the
 * parent.
 */
package jp.co.telrinia.smapri;

/**
 * 文字種チェックエラーのExceptionクラス
 */
public class CharacterCheckException extends InputCheckException {
	private static final long serialVersionUID = -7355636720146131744L;

	public CharacterCheckException() {
        super();
    }
    public CharacterCheckException(String detailMessage) {
        super(detailMessage);
    }
    public CharacterCheckException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
    public CharacterCheckException(Throwable throwable) {
        super(throwable);
    }
}
