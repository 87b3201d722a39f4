/*
 * Reads an index XML document through SAX callbacks into project settings and four lists of child
 * entries. startElement and endElement choose what to do from the current nesting depth and the
 * names of the enclosing elements: depth 1 is the contents root, depth 2 its direct settings, and
 * depth 3 the entries inside presets, formats, categories, tables and fonts. Text settings are
 * collected between startElementValue and endElementValue, while attributes are read at the
 * opening tag by the load helpers. Each format, category, table and font entry goes to a fresh
 * child object, which is appended to its list when the entry closes.
 */
package jp.co.telrinia.smapri;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class IndexFileData extends XMLFormatFileData
{
	/**
	 * Text of presets/presetTable; it stays null when that element is absent, which
	 * getIsPresetTableFile reports as false.
	 */
	private String mPresetTableFilePathName;
	private String mPresetSupportSearchBarcodeFilePathName;
	/**
	 * Null until a projectName element closes, unlike most other strings here, which start empty.
	 */
	private String mProjectName = null;
	private boolean mCommercialUse = false;
	private String mPrinter = "";
	/**
	 * Resolution and maximum height come from printer attributes and stay 0 when absent or
	 * unparseable.
	 */
	private int mResolution = 0;
	/**
	 * Defaults to true, so a printer element without autoEjectionCut leaves ejection cutting on.
	 */
	private boolean mAutoEjectionCut = true;
	/**
	 * When non-empty, this takes priority over mTargetName in getTargetName, and
	 * mInputDeviceVersion likewise takes priority over mTargetVersion.
	 */
	private String mInputDevice = "";
	private String mInputDeviceVersion = "";
	private boolean mAllowZeroPaddingTableRegistrationNo = false;
	private int mMaxHeight = 0;
	private String mSBPLVersion = "";
	private String mTargetName = "";
	private String mTargetVersion = "";
	/**
	 * -1 remains when the categories element has no parseable recursiveCount.
	 */
	private int mCategoryRecursiveCount = -1;
	/**
	 * Entries are appended in document order as each one closes, and the list is cleared at
	 * startDocument.
	 */
	private ArrayList<IndexFormatFileData> mFormats = new ArrayList<IndexFormatFileData>();
	private ArrayList<IndexCategoryFileData> mCategories = new ArrayList<IndexCategoryFileData>();
	private ArrayList<IndexTableFileData> mTables = new ArrayList<IndexTableFileData>();
	private ArrayList<IndexFontFileData> mFonts = new ArrayList<IndexFontFileData>();

	private static final long serialVersionUID = -2552122114872273018L;

	private static final String ELEMENT_NAME_ROOT = "contents";
	private static final String ELEMENT_NAME_PROJECT_NAME = "projectName";
	private static final String ELEMENT_NAME_COMMERCIAL_USE = "commercialUse";
	private static final String ELEMENT_NAME_PRINTER = "printer";
	private static final String ELEMENT_NAME_SBPL_VERSION = "SBPLVersion";
	private static final String ELEMENT_NAME_TARGET_NAME = "targetName";
	private static final String ELEMENT_NAME_TARGET_VERSION = "targetVersion";
	private static final String ELEMENT_NAME_INPUT_DEVICE = "inputDevice";
	private static final String ELEMENT_NAME_FORMATS = "formats";
	private static final String ELEMENT_NAME_CATEGORIES = "categories";
	private static final String ELEMENT_NAME_TABLES = "tables";
	private static final String ELEMENT_NAME_FONTS = "fonts";
	private static final String ELEMENT_NAME_PRESETS = "presets";
	private static final String ELEMENT_PRESET_TABLE_NAME_ROOT = "presetTable";
	private static final String ELEMENT_PRESET_SUPPORT_SEARCH_NAME_ROOT = "presetSupportSearchBarcode";

	private static final String ATTRIBUTE_NAME_PRINTER_RESOLUTION = "resolution";
	private static final String ATTRIBUTE_NAME_AUTO_EJECTION_CUT = "autoEjectionCut";
	private static final String ATTRIBUTE_NAME_PRINTER_MAX_HEIGHT = "maxHeight";
	private static final String ATTRIBUTE_NAME_INPUT_DEVICE_VERSION = "version";
	private static final String ATTRIBUTE_NAME_INPUT_DEVICE_ALLOW_ZERO_PADDING_TABLE_REGISTRATION_NO = "allowZeroPaddingTableRegistrationNo";
	private static final String ATTRIBUTE_NAME_CATEGORY_RECURSIVE_COUNT = "recursiveCount";

	public IndexFileData()
	{
		super();
	}

	/**
	 * Clears the four entry lists so that parsing again with the same instance does not append to
	 * entries from an earlier document.
	 */
	public void startDocument() throws SAXException
	{
		super.startDocument();

		mFormats.clear();
		mCategories.clear();
		mTables.clear();
		mFonts.clear();
	}

	public void startElement(String uri, String localName, String name, Attributes attributes)
		throws SAXException
	{
		// The superclass call comes first, so the nesting count already includes the element being
		// opened; the contents root is therefore seen at count 1.
		super.startElement(uri, localName, name, attributes);

		// Elements at any other depth, or with names not matched below, pass through without
		// effect.
		int count = getNestedElementCount();
		if (count == 1)
		{
			if (localName.equals(ELEMENT_NAME_ROOT))
			{
				loadRootAttributes(attributes);
			}
		}
		else if (count == 2)
		{
			// Index 0 is compared with the root name, so this branch handles only direct children
			// of contents.
			String parentLocalName = getElementLocalName(0);
			if (parentLocalName.equals(ELEMENT_NAME_ROOT))
			{
				if (localName.equals(ELEMENT_NAME_PROJECT_NAME))
				{
					this.startElementValue();
				}
				else if (localName.equals(ELEMENT_NAME_COMMERCIAL_USE))
				{
					this.startElementValue();
				}
				else if (localName.equals(ELEMENT_NAME_PRINTER))
				{
					// printer carries resolution, autoEjectionCut and maxHeight as attributes and
					// the printer name as its text, so both are captured.
					loadPrinterAttributes(attributes);
					this.startElementValue();
				}
				else if (localName.equals(ELEMENT_NAME_INPUT_DEVICE))
				{
					loadInputDeviceAttributes(attributes);
					this.startElementValue();
				}
				else if (localName.equals(ELEMENT_NAME_SBPL_VERSION))
				{
					this.startElementValue();
				}
				else if (localName.equals(ELEMENT_NAME_TARGET_NAME))
				{
					this.startElementValue();
				}
				else if (localName.equals(ELEMENT_NAME_TARGET_VERSION))
				{
					this.startElementValue();
				}
				else if (localName.equals(ELEMENT_NAME_CATEGORIES))
				{
					// categories has no text of its own; only its recursiveCount attribute is read
					// here, and its category children are handled at depth 3.
					loadCategoryAttributes(attributes);
				}
			}
		}
		else if (count == 3)
		{
			// For example, contents/formats/format gives contents at index 0 and formats at index
			// 1, which selects the format branch.
			String upperLocalName = getElementLocalName(0);
			String middleLocalName = getElementLocalName(1);
			if (upperLocalName.equals(ELEMENT_NAME_ROOT))
			{
				if (middleLocalName.equals(ELEMENT_NAME_PRESETS))
				{
					if (localName.equals(ELEMENT_PRESET_TABLE_NAME_ROOT))
					{
						this.startElementValue();
					}
					else if (localName.equals(ELEMENT_PRESET_SUPPORT_SEARCH_NAME_ROOT))
					{
						this.startElementValue();
					}
				}
				else if (middleLocalName.equals(ELEMENT_NAME_FORMATS))
				{
					if (localName.equals(IndexFormatFileData.ELEMENT_NAME_ROOT))
					{
						// A fresh IndexFormatFileData is passed in for this entry; endChildElement
						// hands the same kind of object back when the entry closes.
						startChildElement(uri, localName, name, attributes, 
								new IndexFormatFileData());
					}
				}
				else if (middleLocalName.equals(ELEMENT_NAME_CATEGORIES))
				{
					if (localName.equals("category"))
					{
						startChildElement(uri, localName, name, attributes, 
								new IndexCategoryFileData());
					}
				}
				else if (middleLocalName.equals(ELEMENT_NAME_TABLES))
				{
					if (localName.equals(IndexTableFileData.ELEMENT_NAME_ROOT))
					{
						startChildElement(uri, localName, name, attributes, 
								new IndexTableFileData());
					}
				}
				else if (middleLocalName.equals(ELEMENT_NAME_FONTS))
				{
					if (localName.equals(IndexFontFileData.ELEMENT_NAME_ROOT))
					{
						startChildElement(uri, localName, name, attributes, 
								new IndexFontFileData());
					}
				}
			}
		}
	}

	public void endElement(String uri, String localName, String name)
		throws SAXException
	{
		// The depth is read before the superclass call at the end, so it matches the depth this
		// element had when it opened.
		int count = getNestedElementCount();
		if (count == 2)
		{
			String parentLocalName = getElementLocalName(0);
			if (parentLocalName.equals(ELEMENT_NAME_ROOT))
			{
				if (localName.equals(ELEMENT_NAME_PROJECT_NAME))
				{
					mProjectName = endElementValue();
				}
				else if (localName.equals(ELEMENT_NAME_COMMERCIAL_USE))
				{
					// The text of commercialUse becomes a flag through toBoolean.
					mCommercialUse = toBoolean(endElementValue());
				}
				else if (localName.equals(ELEMENT_NAME_PRINTER))
				{
					mPrinter = endElementValue();
				}
				else if (localName.equals(ELEMENT_NAME_INPUT_DEVICE))
				{
					mInputDevice = endElementValue();
				}
				else if (localName.equals(ELEMENT_NAME_SBPL_VERSION))
				{
					mSBPLVersion = endElementValue();
				}
				else if (localName.equals(ELEMENT_NAME_TARGET_NAME))
				{
					mTargetName = endElementValue();
				}
				else if (localName.equals(ELEMENT_NAME_TARGET_VERSION))
				{
					mTargetVersion = endElementValue();
				}
			}
		}
		else if (count == 3)
		{
			String upperLocalName = getElementLocalName(0);
			String middleLocalName = getElementLocalName(1);
			if (upperLocalName.equals(ELEMENT_NAME_ROOT))
			{
				if (middleLocalName.equals(ELEMENT_NAME_PRESETS))
				{
					if (localName.equals(ELEMENT_PRESET_TABLE_NAME_ROOT))
					{
						mPresetTableFilePathName = endElementValue();
					}
					else if (localName.equals(ELEMENT_PRESET_SUPPORT_SEARCH_NAME_ROOT))
					{
						mPresetSupportSearchBarcodeFilePathName = endElementValue();
					}
				}
				else if (middleLocalName.equals(ELEMENT_NAME_FORMATS))
				{
					if (localName.equals(IndexFormatFileData.ELEMENT_NAME_ROOT))
					{
						// The cast matches the type that startElement created for the same element
						// names.
						IndexFormatFileData fileData = (IndexFormatFileData)endChildElement(uri, localName, name);
						mFormats.add(fileData);
					}
				}
				else if (middleLocalName.equals(ELEMENT_NAME_CATEGORIES))
				{
					if (localName.equals("category"))
					{
						IndexCategoryFileData fileData = (IndexCategoryFileData)endChildElement(uri, localName, name);
						mCategories.add(fileData);
					}
				}
				else if (middleLocalName.equals(ELEMENT_NAME_TABLES))
				{
					if (localName.equals(IndexTableFileData.ELEMENT_NAME_ROOT))
					{
						IndexTableFileData fileData = (IndexTableFileData)endChildElement(uri, localName, name);
						mTables.add(fileData);
					}
				}
				else if (middleLocalName.equals(ELEMENT_NAME_FONTS))
				{
					if (localName.equals(IndexFontFileData.ELEMENT_NAME_ROOT))
					{
						IndexFontFileData fileData = (IndexFontFileData)endChildElement(uri, localName, name);
						mFonts.add(fileData);
					}
				}
			}
		}
		
		super.endElement(uri, localName, name);
	}

	public String getProjectName()
	{
		return mProjectName;
	}

	public boolean isCommercialUse()
	{
		return mCommercialUse;
	}

	public String getPrinter()
	{
		return mPrinter;
	}

	public int getResolution()
	{
		return mResolution;
	}

	public boolean isAutoEjectionCut()
	{
		return mAutoEjectionCut;
	}

	public int getMaxHeight()
	{
		return mMaxHeight;
	}

	public String getSBPLVersion()
	{
		return mSBPLVersion;
	}
	
	/**
	 * Non-empty inputDevice text wins, and null or empty text falls back to targetName. For
	 * example, inputDevice X with targetName Y gives X; with no inputDevice, mInputDevice stays
	 * empty and the result is Y.
	 */
	public String getTargetName()
	{
		if (mInputDevice == null)
		{
			return mTargetName;
		}
		
		if (mInputDevice.length() > 0)
		{
			return mInputDevice;
		}
		else
		{
			return mTargetName;
		}
	}

	/**
	 * Uses the same priority as getTargetName: a non-empty version attribute on inputDevice is
	 * returned, otherwise the targetVersion text.
	 */
	public String getTargetVersion()
	{
		if (mInputDeviceVersion == null)
		{
			return mTargetVersion;
		}
		
		if (mInputDeviceVersion.length() > 0)
		{
			return mInputDeviceVersion;
		}
		else
		{
			return mTargetVersion;
		}
	}

	public boolean isAllowZeroPaddingTableRegistrationNo()
	{
		return mAllowZeroPaddingTableRegistrationNo;
	}

	public int getCategoryRecursiveCount()
	{
		return mCategoryRecursiveCount;
	}

	/**
	 * True only when presetTable text was read and is non-empty; a missing element (null) and
	 * empty text both give false.
	 */
	public boolean getIsPresetTableFile(){
		if(mPresetTableFilePathName != null && !mPresetTableFilePathName.isEmpty()){
			return true;
		}

		return false;
	}
	
	public boolean getIsExistPresetSupportSearchBarcodeFile(){
		if(mPresetSupportSearchBarcodeFilePathName != null && !mPresetSupportSearchBarcodeFilePathName.isEmpty()){
			return true;
		}

		return false;
	}

	public String getPresetTableFilePathName(){
		return mPresetTableFilePathName;
	}

	public String getPresetSupportSearchBarcodeFilePathName(){
		return mPresetSupportSearchBarcodeFilePathName;
	}

	/**
	 * Returns the internal list itself, so changes made by the caller change this object.
	 */
	public List<IndexFormatFileData> getFormats()
	{
		return mFormats;
	}

	public List<IndexTableFileData> getTables()
	{
		return mTables;
	}

	public List<IndexFontFileData> getFonts()
	{
		return mFonts;
	}

	public List<IndexCategoryFileData> getCategories()
	{
		return mCategories;
	}
	
	/**
	 * Unparseable numbers are ignored and the field keeps its earlier value; for example,
	 * resolution 300dpi leaves mResolution at 0. Unknown attribute names are skipped.
	 */
	protected void loadPrinterAttributes(Attributes attributes)
	{
		int count = attributes.getLength();
		for (int i = 0; i < count; ++i)
		{
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			if (name.equals(ATTRIBUTE_NAME_PRINTER_RESOLUTION))
			{
				try
				{
					mResolution = Integer.parseInt(value);
				}
				catch (NumberFormatException e)
				{
				}
			}
			else if(name.equals(ATTRIBUTE_NAME_AUTO_EJECTION_CUT))
			{
				mAutoEjectionCut = toBoolean(value);
			}
			else if (name.equals(ATTRIBUTE_NAME_PRINTER_MAX_HEIGHT))
			{
				try
				{
					mMaxHeight = Integer.parseInt(value);
				}
				catch (NumberFormatException e)
				{
				}
			}
		}
	}

	/**
	 * The version attribute feeds getTargetVersion, and the zero-padding flag is converted through
	 * toBoolean.
	 */
	protected void loadInputDeviceAttributes(Attributes attributes)
	{
		int count = attributes.getLength();
		for (int i = 0; i < count; ++i)
		{
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			if (name.equals(ATTRIBUTE_NAME_INPUT_DEVICE_VERSION))
			{
				mInputDeviceVersion = value;
			}
			else if(name.equals(ATTRIBUTE_NAME_INPUT_DEVICE_ALLOW_ZERO_PADDING_TABLE_REGISTRATION_NO))
			{
				mAllowZeroPaddingTableRegistrationNo = toBoolean(value);
			}
		}
	}

	/**
	 * recursiveCount 3 sets 3, while a missing or non-numeric value keeps -1.
	 */
	protected void loadCategoryAttributes(Attributes attributes)
	{
		int count = attributes.getLength();
		for (int i = 0; i < count; ++i)
		{
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			if (name.equals(ATTRIBUTE_NAME_CATEGORY_RECURSIVE_COUNT))
			{
				try
				{
					mCategoryRecursiveCount = Integer.parseInt(value);
				}
				catch (NumberFormatException e)
				{
				}
			}
		}
	}

}
