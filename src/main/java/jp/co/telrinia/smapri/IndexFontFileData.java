/*
 * Holds one font entry of the index: the attributes of the font element give its id number, name,
 * family, sub-family and selection, and the element's text gives the font file path. startElement
 * reads the attributes and starts text collection only when its own root is at depth 1. endElement
 * stores the collected text before handing off to the superclass.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class IndexFontFileData extends FileData
	implements Serializable
{
	/**
	 * Stays 0 when idNumber is absent or not a decimal integer.
	 */
	private int mIdNumber = 0;
	private String mName = "";
	/**
	 * Family, sub-family and selection stay null when their attributes are absent, unlike name,
	 * which defaults to empty.
	 */
	private String mFamily = null;
	private String mSubFamily = null;
	private String mSelection = null;
	private String mFilePathName = "";
	
	private static final long serialVersionUID = 5501135962390562739L;

	public static final String ELEMENT_NAME_ROOT = "font";

	private static final String ATTRIBUTE_NAME_ID_NUMBER = "idNumber";
	private static final String ATTRIBUTE_NAME_NAME = "name";
	private static final String ATTRIBUTE_NAME_FAMILY = "family";
	private static final String ATTRIBUTE_NAME_SUB_FAMILY = "subFamily";
	private static final String ATTRIBUTE_NAME_SELECTION = "selection";
	
	public IndexFontFileData()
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
				// The element's text becomes the path; it is read before super.endElement while
				// the depth still counts this element.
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

	public String getFamily()
	{
		return mFamily;
	}

	public String getSubFamily()
	{
		return mSubFamily;
	}

	public String getSelection()
	{
		return mSelection;
	}

	public String getFilePathName()
	{
		return mFilePathName;
	}

	protected void loadRootAttributes(Attributes attributes)
	{
		// The superclass reads its own root attributes first, and the loop then picks out the font
		// attributes, skipping any other name.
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
			else if (name.equals(ATTRIBUTE_NAME_FAMILY))
			{
				mFamily = value;
			}
			else if (name.equals(ATTRIBUTE_NAME_SUB_FAMILY))
			{
				mSubFamily = value;
			}
			else if (name.equals(ATTRIBUTE_NAME_SELECTION))
			{
				mSelection = value;
			}
		}
	}

}
