/*
 * Reads a preset search-barcode table XML through the base class, holding one row per preset. It
 * then answers two queries over those rows: the barcode field for a preset number, and the preset
 * numbers whose barcode value starts with a given prefix. Both queries cast getFileData() to the
 * PresetSupportSearchBarcodeFileData made by createFileData, and both fall back to null or an
 * empty list when no data exists.
 */
package jp.co.telrinia.smapri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * プリセット検索バーコード表管理クラス
 */
public class PresetSupportSearchBarcode extends XMLFormatFile
{
    private static final long serialVersionUID = -7040331376785152519L;
    private PresetSupportSearchBarcodeFileData mPresetSupportSearchBarcodes = null;

    public PresetSupportSearchBarcode(String fileName)
    {
        super(fileName);
    }

    public PresetSupportSearchBarcode(File file)
    {
        super(file);
    }

    public /* override */ Object clone() throws CloneNotSupportedException
    {
        PresetSupportSearchBarcode object = ((PresetSupportSearchBarcode)super.clone());

        // When the original's field is non-null, the copy gets a fresh empty data object instead
        // of sharing it.
        if(mPresetSupportSearchBarcodes == null) {
            object.mPresetSupportSearchBarcodes = null;
        } else {
            object.mPresetSupportSearchBarcodes = new PresetSupportSearchBarcodeFileData();
        }

        return object;
    }
    /**
     * XML文書を読み込み、XMLデータをメモリに読み込みます。
     * @throws IOException
     * @throws InvalidXMLDocumentException
     */
    public /* override */ void load() throws IOException, InvalidXMLDocumentException
    {
        // Cleared before the base class reads the file again.
        mPresetSupportSearchBarcodes = null;
        super.load();
    }

    protected /*override*/ XMLFormatFileData createFileData()
    {
        return new PresetSupportSearchBarcodeFileData();
    }


    /**
     * プリセットの入力項目の値を取得します。<br/>
     * @param presetNumber  プリセット番号
     * @return　項目名
     * @throws IOException
     * @throws InvalidXMLDocumentException 項目値を取得する際にエラーが発生しました。
     */
    public String getDefinitionSearchBarcodeNameByIdNumberForPreset(int presetNumber) 
            throws IOException, InvalidXMLDocumentException
    {
        PresetSupportSearchBarcodeFileData presetSupportSearchBarcodeFileData = (PresetSupportSearchBarcodeFileData)getFileData();
        if(presetSupportSearchBarcodeFileData == null) {
            return null;
        }
        String retval = null;
        for(PresetSupportSearchBarcodeRowData rowData : presetSupportSearchBarcodeFileData.gePresetSupportSearchBarcodeRowData()) {
            if(rowData.getPresetNumber() == presetNumber) {
                // A second row with the same number throws only when the first match's barcode
                // field was non-null. No data or no matching row returns null.
                if(retval != null) {
                    throw new InvalidXMLDocumentException(ExceptionMessages.getDuplicateSearchBarcodeString());
                }
                retval = rowData.getBarcodeField();
            }
        }
        return retval;
    }
    /**
     * Returns the numbers of rows whose barcode value starts with searchBarcode, in row order.
     * Empty values never match, and a null search acts as the empty prefix, which returns every
     * row that has a value. Example: search "12" matches "123" but not "212".
     */
    public ArrayList<Integer> getSearchBarcodeIdNumberForPreset(String searchBarcode) {
        if(searchBarcode == null) {
            searchBarcode = "";
        }
        ArrayList<Integer> idNumberList = new ArrayList<Integer>();
        PresetSupportSearchBarcodeFileData presetSupportSearchBarcodeFileData = (PresetSupportSearchBarcodeFileData)getFileData();

        if(presetSupportSearchBarcodeFileData == null) {
            return idNumberList;
        }
        for(PresetSupportSearchBarcodeRowData rowData : presetSupportSearchBarcodeFileData.gePresetSupportSearchBarcodeRowData()) {
            String barcodeValue = rowData.getBarcodeValue();
            if(barcodeValue == null) {
                barcodeValue = "";
            }
            if(barcodeValue.length() > 0 && barcodeValue.startsWith(searchBarcode)) {
                idNumberList.add(rowData.getPresetNumber());
            }
        }
        return idNumberList;
    }

}
