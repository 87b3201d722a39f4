/*
 * Lists the display modes a display line can have and maps file data text to them.
 */
package jp.co.telrinia.smapri;

public enum DisplayModeType {
    	
    DONT_CARE,
    NUMBER_INPUT,
    LIST,
    NAME_DISPLAY,
    THUMBNAIL;

    /**
     * Matches names or the digit codes 0 to 4 regardless of case; any other text gives DONT_CARE,
     * and a null argument throws.
     */
    static DisplayModeType valueOfFileData(String _value)
    {
        DisplayModeType type = DONT_CARE;
        if (_value.equalsIgnoreCase("dontCare") || _value.equalsIgnoreCase("0")) {
            type = DONT_CARE;
        } else if (_value.equalsIgnoreCase("numberInput") || _value.equalsIgnoreCase("1")) {
            type = NUMBER_INPUT;
        } else if (_value.equalsIgnoreCase("list") || _value.equalsIgnoreCase("2")) {
            type = LIST;
        } else if (_value.equalsIgnoreCase("nameDisplay") || _value.equalsIgnoreCase("3")) {
            type = NAME_DISPLAY;
        } else if (_value.equalsIgnoreCase("thumbnail") || _value.equalsIgnoreCase("4")) {
            type = THUMBNAIL;
        }
        return type;
    }
    
}
