/*
 * Holds one table entry of the index, taking its id number and name from the attributes of the
 * table element and its file path from the element's text. Only the root element at depth 1 is
 * handled, and nested elements are ignored.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class IndexTableFileData extends FileData
	implements Serializable
{
	/**
	 * Stays 0 when idNumber is missing or not a whole number.
	 */
	private int mIdNumber = 0;
	private String mName = "";
	private String mFilePathName = "";
	
	private static final long serialVersionUID = -6850097727675205104L;

	public static final String ELEMENT_NAME_ROOT = "table";

	private static final String ATTRIBUTE_NAME_ID_NUMBER = "idNumber";
	private static final String ATTRIBUTE_NAME_NAME = "name";
	
	public IndexTableFileData()
	{
		super();
	}

	public void startElement(String uri, String localName, String name, Attributes attributes)
		throws SAXException
	{
		super.startElement(uri, localName, name, attributes);

		int count = getNestedElementCount();
		if (count == 1)
		{
			if (localName.equals(ELEMENT_NAME_ROOT))
			{
				loadRootAttributes(attributes);
				this.startElementValue();
			}
		}
	}

	public void endElement(String uri, String localName, String name)
		throws SAXException
	{
		int count = getNestedElementCount();
		if (count == 1)
		{
			if (localName.equals(ELEMENT_NAME_ROOT))
			{
				// Stored before super.endElement so the depth check above still counts this
				// element.
				mFilePathName = endElementValue();
			}
		}
		
		super.endElement(uri, localName, name);
	}

	public int getIdNumber()
	{
		return mIdNumber;
	}

	public String getName()
	{
		return mName;
	}

	public String getFilePathName()
	{
		return mFilePathName;
	}

	protected void loadRootAttributes(Attributes attributes)
	{
		super.loadRootAttributes(attributes);
		
		int count = attributes.getLength();
		for (int i = 0; i < count; ++i)
		{
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			if (name.equals(ATTRIBUTE_NAME_ID_NUMBER))
			{
				try
				{
					mIdNumber = Integer.parseInt(value);
				}
				catch (NumberFormatException e)
				{
				}
			}
			else if (name.equals(ATTRIBUTE_NAME_NAME))
			{
				mName = value;
			}
		}
	}

}
