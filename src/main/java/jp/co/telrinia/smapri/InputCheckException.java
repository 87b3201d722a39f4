/*
 * Checked exception for input that fails a check; its four constructors pass the message and cause
 * unchanged to Exception, and LengthCheckException extends it.
 */
package jp.co.telrinia.smapri;

public class InputCheckException extends Exception
{
	private static final long serialVersionUID = -6692650875946308252L;

	public InputCheckException()
	{
		super();
	}
	public InputCheckException(String detailMessage)
	{
		super(detailMessage);
	}
	public InputCheckException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}
	public InputCheckException(Throwable throwable)
	{
		super(throwable);
	}
}
