/*
 * Acts as the SAX handler for the search-barcode table. Under the presetBarcode root, each row
 * element at depth 2 is handed to a new PresetSupportSearchBarcodeRowData through
 * startChildElement. At the matching end tag, endChildElement returns that object and it is added
 * to the row list. startDocument empties the list first, so a second parse replaces the rows
 * rather than adding to them.
 */
package jp.co.telrinia.smapri;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * プリセット検索バーコード用XMLを読み込むクラスです。<br/>
 */
final class PresetSupportSearchBarcodeFileData extends XMLFormatFileData
{
    private static final long serialVersionUID = -4435652275096470569L;
    private final static String ELEMENT_NAME_ROOT = "presetBarcode";

    private ArrayList<PresetSupportSearchBarcodeRowData> mPresetSupportSearchBarcodeRowDatas = new ArrayList<PresetSupportSearchBarcodeRowData>();

    public PresetSupportSearchBarcodeFileData()
    {
        super();
    }

    public /* override */ void startDocument() throws SAXException  
    {
        super.startDocument();
        mPresetSupportSearchBarcodeRowDatas.clear();
    }

    public /* override */ void startElement(String uri, String localName, String name, Attributes atts) throws SAXException
    {
        super.startElement(uri, localName, name, atts);
        // Depth counts the current element, so the root is at 1 and each row at 2.
        switch (this.getNestedElementCount()) {
        case 1:
            if (localName.equals(ELEMENT_NAME_ROOT)) {
                loadRootAttributes(atts);
            }
            break;
        case 2:
            String parentLocalName1 = getElementLocalName(0);
            if (parentLocalName1.equals(ELEMENT_NAME_ROOT)) {
                if (localName.equals("row")) {
                    PresetSupportSearchBarcodeRowData rowData = new PresetSupportSearchBarcodeRowData();
                    this.startChildElement(uri, localName, name, atts, rowData);
                }
            }
            break;
        }
    }

    public /* override */ void endElement(String uri, String localName, String qname) throws SAXException
    {
        switch (this.getNestedElementCount()) {
        case 2:
            String parentLocalName1 = getElementLocalName(0);
            if (parentLocalName1.equals(ELEMENT_NAME_ROOT)) {
                if (localName.equals("row")) {
                    // The object returned here is the one created for this row in startElement.
                    PresetSupportSearchBarcodeRowData data = (PresetSupportSearchBarcodeRowData)endChildElement(uri, localName, qname);
                    mPresetSupportSearchBarcodeRowDatas.add(data);
                }
            }
            break;
        }

        // Called after the row is collected, so depth 2 and getElementLocalName(0) still describe
        // the closing row.
        super.endElement(uri, localName, qname);
    }

    /**
     * プリセット検索バーコードの行データを返す。<br/>
     * @return List<PresetSupportSearchBarcodeRowData> 
     */
    public final List<PresetSupportSearchBarcodeRowData> gePresetSupportSearchBarcodeRowData()
    {
        // Returns the live list that PresetSupportSearchBarcode iterates for both of its lookups.
        return mPresetSupportSearchBarcodeRowDatas;
    }
}
