/*
 * Holds one printer command read from XML through SAX: the type and firstTimeOnly attributes of
 * the root command element, and the element's text as the command string.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class FormatCommandFileData extends FormatPrintItemFileData implements Serializable
{
	private static final long serialVersionUID = 783570722878065359L;

	public static final String ELEMENT_NAME_ROOT = "command";

	private static final String ATTRIBUTE_NAME_TYPE = "type";
    private static final String ATTRIBUTE_NAME_FIRST_TIME_ONLY = "firstTimeOnly";
	
	/**
	 * These values stay at their defaults when the attributes are absent.
	 */
	private String mType = "";
	private String mCommand = "";
	private boolean mFirstTimeOnly = false;

	public FormatCommandFileData()
	{

	}

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes)
		throws SAXException
	{
        super.startElement(uri, localName, name, attributes);
        // Only the root command element at nesting depth 1 reads attributes and starts capturing
        // text; other elements are left to the base class.
        if (getNestedElementCount() == 1 && localName.equals(ELEMENT_NAME_ROOT))
        {
	        loadRootAttributes(attributes);
			startElementValue();
        }
    }

    @Override
    public void endElement(String uri, String localName, String name)
		throws SAXException
	{
        // The captured text becomes the command before the base class handles the end tag.
        if (getNestedElementCount() == 1 && localName.equals(ELEMENT_NAME_ROOT))
        {
            mCommand = endElementValue();
        }
        super.endElement(uri, localName, name);
    }
	
    public String getType()
    {
        return mType;
    }

    public String getCommand()
    {
        return mCommand;
    }

    public boolean getFirstTimeOnly()
    {
        return mFirstTimeOnly;
    }
    
    @Override
	protected void loadRootAttributes(Attributes attributes)
	{
		super.loadRootAttributes(attributes);

        int count = attributes.getLength();
		for (int i = 0 ; i < count ; i++)
        {
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			// Unrecognized attribute names are ignored here, after the base class has seen them.
			if (name.equals(ATTRIBUTE_NAME_TYPE))
			{
				mType = value;
			} else if (name.equals(ATTRIBUTE_NAME_FIRST_TIME_ONLY))
			{
				mFirstTimeOnly = FileData.toBoolean(value);
			}
        }
	}
}
