/*
 * Maps a file's attribute type text to a constant, ignoring case. "BarocdeSearchKey" and
 * "BarcodeSearchKey" both give BARCODESEARCHKEY, and any other non-null text gives NONE.
 */
package jp.co.telrinia.smapri;

enum PresetDefinitionGrantAttributeType {
    NONE,
    BARCODESEARCHKEY;

    static PresetDefinitionGrantAttributeType valueOfFileData(String type) {
        if(type.equalsIgnoreCase("None")){
            return NONE;
        }else if(type.equalsIgnoreCase("BarocdeSearchKey") || type.equalsIgnoreCase("BarcodeSearchKey")){
            return BARCODESEARCHKEY;
        }
        return NONE;
    }
}
