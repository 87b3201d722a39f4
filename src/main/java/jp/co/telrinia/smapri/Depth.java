/*
 * Depth item of a format: a FormatItem whose only added behaviour is exposing the setting value
 * string stored in its FormatDepthFileData. Cloning defers entirely to FormatItem.
 */
package jp.co.telrinia.smapri;

public class Depth extends FormatItem {
    private static final long serialVersionUID = 6793015434232974770L;

    Depth(FormatDepthFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder finder) {
        super(fileData, formatFinder, finder);
    }

    @Override
    public Object clone() throws CloneNotSupportedException  {
        return super.clone();
    }
    
    public String getSettingValue() {
        FormatDepthFileData fileData = (FormatDepthFileData) getFileData();
        return fileData.getSettingValue();
    }
}
