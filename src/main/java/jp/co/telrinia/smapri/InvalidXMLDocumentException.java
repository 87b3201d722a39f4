/*
 * Checked exception for reporting an invalid XML document; each of its constructors passes the
 * message and cause unchanged to Exception.
 */
package jp.co.telrinia.smapri;

public class InvalidXMLDocumentException extends Exception
{
	private static final long serialVersionUID = -8958474044970833798L;

	public InvalidXMLDocumentException()
	{
		super();
	}
	public InvalidXMLDocumentException(String detailMessage)
	{
		super(detailMessage);
	}
	public InvalidXMLDocumentException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}
	public InvalidXMLDocumentException(Throwable throwable)
	{
		super(throwable);
	}
}
