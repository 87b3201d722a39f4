/*
 * Receives SAX events while a table file is parsed. The root table element supplies the id number
 * and name, and each row element directly under it is handed to a new TableRowFileData through
 * startChildElement, then collected at its end tag. super.startElement runs before the depth check
 * and super.endElement after it, so a row element sits at depth 2 for both its start tag and its
 * end tag.
 */
package jp.co.telrinia.smapri;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class TableFileData extends XMLFormatFileData
{
	private static final long serialVersionUID = -4967286164344211598L;

	private static final String ELEMENT_NAME_ROOT = "table";
	private static final String ATTRIBUTE_NAME_ID_NUMBER = "idNumber";
	private static final String ATTRIBUTE_NAME_NAME = "name";

	private int mIdNumber;
	private String mName;
	private ArrayList<TableRowFileData> mRows;

	public TableFileData()
	{
		// These defaults remain when the root lacks the attributes; the name starts as an empty
		// string, not null.
		mIdNumber = 0;
		mName = "";
		mRows = new ArrayList<TableRowFileData>();
	}

	public void startDocument()
		throws SAXException
	{
		super.startDocument();

		// Clearing here keeps a second parse from appending to rows left by an earlier one.
		mRows.clear();
	}

	public void startElement(
		String namespace_uri, String local_name, String qname,
					Attributes attributes)
	throws SAXException
	{
		super.startElement(namespace_uri, local_name, qname, attributes);

		int level = getNestedElementCount();
		// Attributes are read only from a top-level element named table; a root with any other
		// name leaves the defaults.
		if (level == 1){
			if (local_name.equals(ELEMENT_NAME_ROOT)){
				loadRootAttributes(attributes);
			}
		}
		else
		if (level == 2){
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)){
				if (local_name.equals("row")){
					TableRowFileData row = new TableRowFileData();

					startChildElement(namespace_uri, local_name, qname,
						attributes, row);
				}
			}
		}
	}

	public void endElement(String namespace_uri, String local_name, String qname)
		throws SAXException
	{
		if (getNestedElementCount() == 2){
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)){
				if (local_name.equals("row")){
					TableRowFileData row
						= (TableRowFileData)endChildElement(namespace_uri,
							local_name, qname);

					mRows.add(row);
				}
			}
		}
		super.endElement(namespace_uri, local_name, qname);
	}

	protected void loadRootAttributes(Attributes attributes)
	{
		super.loadRootAttributes(attributes);

		int count = attributes.getLength();
		for (int i = 0; i < count; i++){
			String attr_name = attributes.getLocalName(i);
			String value = attributes.getValue(i);

			if (attr_name.equals(ATTRIBUTE_NAME_ID_NUMBER)){
				// A non-numeric idNumber leaves the previous value, which is 0 on a fresh object.
				try{
					mIdNumber = Integer.parseInt(value);
				}
				catch (NumberFormatException ex){ }
			}
			else
			if (attr_name.equals(ATTRIBUTE_NAME_NAME)){
				mName = value;
			}
		}
	}

	public int getIdNumber()
	{
		return mIdNumber;
	}

	public String getName()
	{
		return mName;
	}

	/**
	 * Returns the live list, which Table wraps row by row.
	 */
	public List<TableRowFileData> getRows()
	{
		return mRows;
	}

}
