/*
 * Acts as the SAX handler that builds the preset table in memory. Under the PresetTable root,
 * FileVersion, PrinterNo and InputDeviceType are read as text at depth 2. Each Definition under
 * Definitions and each Record under Records at depth 3 is handed to its own child object and
 * collected into one of two lists. startDocument empties those lists, so a new parse replaces
 * their contents.
 */
package jp.co.telrinia.smapri;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * プリセット用XMLを読み込むクラスです。<br/>
 */
final class PresetFileData extends XMLFormatFileData
{
	private static final long serialVersionUID = -2371273831478600905L;
	private final static String ELEMENT_NAME_ROOT = "PresetTable";
	private final static String ELEMENT_NAME_FILE_VERSION = "FileVersion";
	private final static String ELEMENT_NAME_PRINTER_NUMBER = "PrinterNo";
	private final static String ELEMENT_NAME_INPUT_DEVICE_TYPE = "InputDeviceType";
	private final static String ATTRIBUTE_NAME_USER_DIFFERENCE = "Definitions";
	private final static String ATTRIBUTE_NAME_PRESET_DATA = "Records";
	private int mFileVersion = 0; 
	private int mPrinterNo = 0;
	private String mInputDeviceType = "";
	
	private ArrayList<PresetUserDifferenceData> mPresetUserDifferenceDatas = new ArrayList<PresetUserDifferenceData>();
	private ArrayList<PresetData> mPresetDatas = new ArrayList<PresetData>();
	
	public PresetFileData()
	{
		super();
	}

	public /* override */ void startDocument() throws SAXException	
	{
		super.startDocument();
		// Only the two lists are emptied at the start of a parse; the version, printer number and
		// device type keep their values until new elements replace them.
		mPresetUserDifferenceDatas.clear();
		mPresetDatas.clear();
	}
	
	public /* override */ void startElement(String uri, String localName, String name, Attributes atts) throws SAXException
	{
		super.startElement(uri, localName, name, atts);
		// Depth is read after super.startElement, so the root is at 1, its direct children at 2,
		// and Definition or Record at 3.
		switch (this.getNestedElementCount()) {
		case 1:
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				loadRootAttributes(atts);
			}
			break;
		case 2:
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				if (localName.equals(ELEMENT_NAME_FILE_VERSION)) {
					// Starts collecting text, which endElementValue returns when the element
					// closes.
					startElementValue();
				} else if (localName.equals(ELEMENT_NAME_PRINTER_NUMBER)) {
					startElementValue();
				} else if (localName.equals(ELEMENT_NAME_INPUT_DEVICE_TYPE)) {
					startElementValue();
				}
			}
			break;
		case 3:
			String parentLocalName1 = getElementLocalName(0);
			String parentLocalName2 = getElementLocalName(1);
			if (parentLocalName1.equals(ELEMENT_NAME_ROOT)) {
				if (parentLocalName2.equals(ATTRIBUTE_NAME_USER_DIFFERENCE)) {
					if (localName.equals("Definition")) {
						// The new object gets the element through startChildElement and comes back
						// from endChildElement at the matching end tag, where it is appended.
						PresetUserDifferenceData presetUserDifferenceDatas = new PresetUserDifferenceData();
						this.startChildElement(uri, localName, name, atts, presetUserDifferenceDatas);
					}
				} else if (parentLocalName2.equals(ATTRIBUTE_NAME_PRESET_DATA)) {
					if (localName.equals("Record")) {
						PresetData presetData = new PresetData();
						this.startChildElement(uri, localName, name, atts, presetData);
					}
				}
			}
			break;
		}
	}

	public /* override */ void endElement(String uri, String localName, String qname) throws SAXException
	{
		switch (this.getNestedElementCount()) {
		case 2:
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				if (localName.equals(ELEMENT_NAME_FILE_VERSION)) {
					String value = endElementValue();
					try {
						// A missing or non-numeric value is ignored, which leaves mFileVersion
						// (and mPrinterNo below) at its previous value, 0 on a new object.
						mFileVersion = Integer.parseInt(value);
					} catch (NumberFormatException e) {
					}
				} else if (localName.equals(ELEMENT_NAME_PRINTER_NUMBER)) {
					String value = endElementValue();
					try {
						mPrinterNo = Integer.parseInt(value);
					} catch (NumberFormatException e) {
					}
				} else if (localName.equals(ELEMENT_NAME_INPUT_DEVICE_TYPE)) {
					mInputDeviceType = endElementValue();
				}
			}
			break;
		case 3:
			String parentLocalName1 = getElementLocalName(0);
			String parentLocalName2 = getElementLocalName(1);
			if (parentLocalName1.equals(ELEMENT_NAME_ROOT)) {
				if (parentLocalName2.equals(ATTRIBUTE_NAME_USER_DIFFERENCE)) {
					if (localName.equals("Definition")) {
						PresetUserDifferenceData data = (PresetUserDifferenceData)endChildElement(uri, localName, qname);
						mPresetUserDifferenceDatas.add(data);
					}
				} else if (parentLocalName2.equals(ATTRIBUTE_NAME_PRESET_DATA)) {
					if (localName.equals("Record")) {
						PresetData data = (PresetData)endChildElement(uri, localName, qname);
						mPresetDatas.add(data);
					}
				}
			}
			break;
		}
		
		// Called last, so the depth and parent names read above still include the element being
		// closed.
		super.endElement(uri, localName, qname);
	}

	/**
	 * プリセットリストデータを返す。<br/>
	 * @return List<PresetData> 
	 */
	public final List<PresetData> getPresetData()
	{
		// Returns the live list, which PresetFile clears and appends to directly.
		return mPresetDatas;
	}
	
	public final void setPresetData(PresetData data) {
		// Appends one record despite the method's name.
		mPresetDatas.add(data);
	}
	
	/**
	 * プリセットユーザー定義項目リストデータを返す。<br/>
	 * @return List<PresetUserDifferenceData> 
	 */
	public final List<PresetUserDifferenceData> getPresetUserDifferenceData()
	{
		return mPresetUserDifferenceDatas;
	}

}
