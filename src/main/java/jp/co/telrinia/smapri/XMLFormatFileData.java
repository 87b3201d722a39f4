/*
 * Collects the version, product name, product version and creation time from the root element's
 * attributes while the file is parsed, after letting FileData handle those attributes first.
 * Product name and product version default to empty strings, while version and creation time stay
 * null when their attributes are absent.
 */
package jp.co.telrinia.smapri;

import java.math.BigDecimal;
import java.util.Calendar;

import org.xml.sax.Attributes;

class XMLFormatFileData extends FileData implements java.io.Serializable {
	private static final long serialVersionUID = -2582527532091260731L;
	private static final String ATTRIBUTE_NAME_VERSION = "version";
	private static final String ATTRIBUTE_NAME_PRODUCT_NAME = "productName";
	private static final String ATTRIBUTE_NAME_PRODUCT_VERSION = "productVersion";
	private static final String ATTRIBUTE_NAME_CREATION_TIME = "creationTime";

	private BigDecimal mVersion;
	private String mProductName;
	private String mProductVersion;
	private Calendar mCreationTime;

	public XMLFormatFileData() {
		mVersion = null;
		mProductName = "";
		mProductVersion = "";
		mCreationTime = null;
	}

	public BigDecimal getVersion() {
		return mVersion;
	}

	public String getProductName() {
		return mProductName;
	}

	public String getProductVersion() {
		return mProductVersion;
	}

	public Calendar getCreationTime() {
		return mCreationTime;
	}

	@Override
	protected void loadRootAttributes(Attributes attributes) {
		int index;
		int length;
		String localName;
		String value;

		// The superclass sees the attributes before this class reads its own.
		super.loadRootAttributes(attributes);

		length = attributes.getLength();
		for (index = 0; index < length; index++) {
			localName = attributes.getLocalName(index);
			value = attributes.getValue(index);
			// Names are compared by local name, so a namespace prefix does not stop a match;
			// attributes with other names are ignored.
			if (localName.equals(ATTRIBUTE_NAME_VERSION)) {
				try {
					// A value such as "2.10" keeps its scale; text that is not a decimal number
					// sets the version to null instead of failing the parse.
					mVersion = new BigDecimal(value);
				} catch (NumberFormatException ex) {
					mVersion = null;
				}
			} else if (localName.equals(ATTRIBUTE_NAME_PRODUCT_NAME)) {
				mProductName = value;
			} else if (localName.equals(ATTRIBUTE_NAME_PRODUCT_VERSION)) {
				mProductVersion = value;
			} else if (localName.equals(ATTRIBUTE_NAME_CREATION_TIME)) {
				mCreationTime = toCalendar(value);
			}
		}
	}

}
