/*
 * Checked exception for failures in producing a field value; each constructor only passes its
 * message and cause on to Exception.
 */
package jp.co.telrinia.smapri;

public class FieldValueException extends Exception {
	private static final long serialVersionUID = 879640204324177848L;

	public FieldValueException() {
		super();
	}

	public FieldValueException(String message) {
		super(message);
	}

	public FieldValueException(String message, Throwable cause) {
		super(message, cause);
	}

	public FieldValueException(Throwable cause) {
		super(cause);
	}

}
