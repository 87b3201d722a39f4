/*
 * Subtype of InputCheckException for length checks, so handlers that catch InputCheckException
 * also receive it; the constructors forward the message and cause unchanged.
 */
package jp.co.telrinia.smapri;

public class LengthCheckException extends InputCheckException
{
	private static final long serialVersionUID = -6250477341550715832L;

	public LengthCheckException()
	{
		super();
	}
	public LengthCheckException(String detailMessage)
	{
		super(detailMessage);
	}
	public LengthCheckException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}
	public LengthCheckException(Throwable throwable)
	{
		super(throwable);
	}
}
