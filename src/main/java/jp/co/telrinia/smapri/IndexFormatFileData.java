/*
 * Holds one format entry of the index: the attributes of the format element give its id number,
 * name, search name, search barcode and group, and its text gives the format file path. It is
 * filled through the same SAX pattern as the other entry classes and acts only on its root element
 * at depth 1.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class IndexFormatFileData extends FileData
	implements Serializable
{
	/**
	 * Stays 0 when idNumber is absent or unparseable, and every string attribute defaults to empty
	 * rather than null.
	 */
	private int mIdNumber = 0;
	private String mName = "";
	private String mSearchName = "";
	private String mSearchBarcode = "";
	private String mGroup = "";
	private String mFilePathName = "";

	private static final long serialVersionUID = -4908687031079313792L;

	public static final String ELEMENT_NAME_ROOT = "format";

	private static final String ATTRIBUTE_NAME_ID_NUMBER = "idNumber";
	private static final String ATTRIBUTE_NAME_NAME = "name";
	private static final String ATTRIBUTE_NAME_SEARCH_NAME = "searchName";
	private static final String ATTRIBUTE_NAME_SEARCH_BARCODE = "searchBarcode";
	private static final String ATTRIBUTE_NAME_GROUP = "group";
	
	public IndexFormatFileData()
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
				// The text is read before super.endElement, so the depth check still sees this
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

	public String getSearchName()
	{
		return mSearchName;
	}

	public String getSearchBarcode()
	{
		return mSearchBarcode;
	}

	public String getGroup()
	{
		return mGroup;
	}

	public String getFilePathName()
	{
		return mFilePathName;
	}

	protected void loadRootAttributes(Attributes attributes)
	{
		// For example, idNumber 12 with name A sets 12 and A, while idNumber x keeps 0; unlisted
		// attributes are ignored.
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
			else if (name.equals(ATTRIBUTE_NAME_SEARCH_NAME))
			{
				mSearchName = value;
			}
			else if (name.equals(ATTRIBUTE_NAME_SEARCH_BARCODE))
			{
				mSearchBarcode = value;
			}
			else if (name.equals(ATTRIBUTE_NAME_GROUP))
			{
				mGroup = value;
			}
		}
	}

}
