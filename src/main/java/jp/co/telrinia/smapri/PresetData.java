/*
 * SAX handler that loads one preset from a Record element and its direct children; it also holds
 * the preset's values, with setters usable outside parsing. startElement begins value capture for
 * Record and for each known child. endElement takes the captured text and stores it, converting
 * numbers and booleans, and appends repeated LayoutNo and Data entries to lists.
 * setPresetLayoutNumber accepts either a single number or a "default|layouts" string. Strings
 * default to empty and numbers to 0, so fields that were never read give "" or 0 rather than null.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PresetData extends FileData implements Serializable{

    private static final long serialVersionUID = -7172421004666836557L;
    public static final String ELEMENT_PRESET_TABLE_NAME_ROOT = "Record";
    private static final String ELEMENT_PRESET_NUMBER_NAME = "PresetNo";
    private static final String ELEMENT_PRESET_NAME = "PresetName";
    private static final String ELEMENT_PRESET_SEARCH_NAME = "SearchName";
    private static final String ELEMENT_PRESET_CATEGORY_LARGE_NAME = "CategoryLargeName";
    private static final String ELEMENT_PRESET_CATEGORY_MIDDLE_NAME = "CategoryMiddleName";
    private static final String ELEMENT_PRESET_CATEGORY_SMALL_NAME = "CategorySmallName";
    private static final String ELEMENT_PRESET_DEFAULT_LAYOUT_NUMBER = "DefaultLayoutNo";
    private static final String ELEMENT_PRESET_IS_MULTIPLE_LAYOUT = "isMultipleLayout";
    private static final String ELEMENT_PRESET_MULTI_LAYOUT_ALL_NUMBER = "AllSelectMultipleLayout";
    private static final String ELEMENT_PRESET_LAYOUT_NUMBER = "LayoutNo";
    private static final String ELEMENT_PRESET_USER_DIFFERENCE_NAME = "Data";

    public PresetData()
    {
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException
    {
        super.startElement(namespaceURI, localName, qName, attributes);
        // The base handler runs before the level is read here, but after it in endElement. The
        // level checks in both methods rely on that order, and each expects 2 for a child of
        // Record.
        int nestedLevel = getNestedElementCount();

        if ( nestedLevel == 1 )
        {
            // Root attributes are handed to the base class and value capture starts for Record
            // too. endElement acts only at level 2, so text captured for Record itself is not
            // stored.
            if ( localName.equals(ELEMENT_PRESET_TABLE_NAME_ROOT) ){
                loadRootAttributes(attributes);
                startElementValue();
                return;
            }
        }
        else if ( nestedLevel == 2 )
        {
            String parent = getElementLocalName(0);
            // Elements under a root other than Record, and unknown child names, get no value
            // capture and are ignored by endElement.
            if( parent.equals(ELEMENT_PRESET_TABLE_NAME_ROOT)){
                if (localName.equals(ELEMENT_PRESET_NUMBER_NAME)) {
                    startElementValue();
                    return;
                }
                if (localName.equals(ELEMENT_PRESET_NAME)) {
                    startElementValue();
                    return;
                }
                if (localName.equals(ELEMENT_PRESET_SEARCH_NAME)) {
                    startElementValue();
                    return;
                }
                if (localName.equals(ELEMENT_PRESET_CATEGORY_LARGE_NAME)) {
                    startElementValue();
                    return;
                }
                if (localName.equals(ELEMENT_PRESET_CATEGORY_MIDDLE_NAME)) {
                    startElementValue();
                    return;
                }
                if (localName.equals(ELEMENT_PRESET_CATEGORY_SMALL_NAME)) {
                    startElementValue();
                    return;
                }
                if (localName.equals(ELEMENT_PRESET_DEFAULT_LAYOUT_NUMBER)) {
                    startElementValue();
                    return;
                }
                if (localName.equals(ELEMENT_PRESET_IS_MULTIPLE_LAYOUT)) {
                    startElementValue();
                    return;
                }
                if (localName.equals(ELEMENT_PRESET_MULTI_LAYOUT_ALL_NUMBER)) {
                    startElementValue();
                    return;
                }
                if (localName.equals(ELEMENT_PRESET_LAYOUT_NUMBER)) {
                    startElementValue();
                    return;
                }
                if (localName.equals(ELEMENT_PRESET_USER_DIFFERENCE_NAME)) {
                    startElementValue();
                    return;
                }
            }
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        if (getNestedElementCount() == 2)
        {
            String parent = getElementLocalName(0);
            if( parent.equals(ELEMENT_PRESET_TABLE_NAME_ROOT)){
                if (localName.equals(ELEMENT_PRESET_NUMBER_NAME)) {
                    // A non-numeric or empty PresetNo is ignored, leaving the previous number,
                    // which is 0 unless it was already set.
                    String value = endElementValue();
                    try{
                        mPresetNo = Integer.parseInt(value);
                    }catch(NumberFormatException e){
                    }
                }
                if (localName.equals(ELEMENT_PRESET_NAME)) {
                    String value = endElementValue();
                    mPresetName = value;
                }
                if (localName.equals(ELEMENT_PRESET_SEARCH_NAME)) {
                    String value = endElementValue();
                    mSearchPresetName = value;
                }
                if (localName.equals(ELEMENT_PRESET_CATEGORY_LARGE_NAME)) {
                    String value = endElementValue();
                    mCategoryLargeName = value;
                }
                if (localName.equals(ELEMENT_PRESET_CATEGORY_MIDDLE_NAME)) {
                    String value = endElementValue();
                    mCategoryMiddleName = value;
                }
                if (localName.equals(ELEMENT_PRESET_CATEGORY_SMALL_NAME)) {
                    String value = endElementValue();
                    mCategorySmallName = value;
                }
                if (localName.equals(ELEMENT_PRESET_DEFAULT_LAYOUT_NUMBER)) {
                    String value = endElementValue();
                    try{
                        mDefaultLayoutNumber = Integer.parseInt(value);
                    }catch(NumberFormatException e){
                    }
                }
                if (localName.equals(ELEMENT_PRESET_IS_MULTIPLE_LAYOUT)) {
                    String value = endElementValue();
                    mIsMultiLayout = toBoolean(value);
                }
                if (localName.equals(ELEMENT_PRESET_MULTI_LAYOUT_ALL_NUMBER)) {
                    String value = endElementValue();
                    mIsMultiLayoutAllSelect = toBoolean(value);
                }
                // Each LayoutNo element appends, so a record with three of them yields a
                // three-entry list; non-numeric entries are dropped.
                if (localName.equals(ELEMENT_PRESET_LAYOUT_NUMBER)) {
                    String value = endElementValue();
                    try{
                        mLayoutNumber.add(Integer.parseInt(value));
                    }catch(NumberFormatException e){
                    }
                }
                // Each Data element appends its text, in document order.
                if (localName.equals(ELEMENT_PRESET_USER_DIFFERENCE_NAME)) {
                    String value = endElementValue();
                    mUserDifference.add(value);
                }
            }
        }
        super.endElement(namespaceURI, localName, qName);
    }

    public int getPresetNumber(){
        return mPresetNo;
    }

    public String getPresetName(){
        return mPresetName;
    }

    public String getSearchPresetName(){
        return mSearchPresetName;
    }

    public String getPresetCategoryLargeName(){
        return mCategoryLargeName;
    }

    public String getPresetCategoryMiddleName(){
        return mCategoryMiddleName;
    }

    public String getPresetCategorySmallName(){
        return mCategorySmallName;
    }

    public int getPresetDefaultLayoutNumber(){
        return mDefaultLayoutNumber;
    }

    /**
     * Set only from the isMultipleLayout element; no setter changes it.
     */
    public boolean getPresetIsMultiLayout() {
        return mIsMultiLayout;
    }

    public boolean getPresetIsMultiLayoutAllSelect() {
        return mIsMultiLayoutAllSelect;
    }


    /**
     * Returns the field itself, so callers that modify it change this preset.
     * setPresetMultiLayoutNumber may later replace it with a new list.
     */
    public List<Integer> getPresetLayoutNumber() {
        return mLayoutNumber;
    }

    public Boolean isCategorySetting(int categoryLevel)
    {
        Boolean isCategorySetting = true;
        // 上位のカテゴリまで順に設定済みかを確認する(未定義のレベルは常にtrue)
        switch (categoryLevel)
        {
            // Cases fall through with no break: level 2 checks small, middle and large; level 1
            // checks middle and large; level 0 checks only large. For example, level 1 with large
            // "A" and middle "" gives false.
            case 2:
                isCategorySetting = getPresetCategorySmallName() != null
                        && !getPresetCategorySmallName().isEmpty() && isCategorySetting;
            case 1:
                isCategorySetting = getPresetCategoryMiddleName() != null
                        && !getPresetCategoryMiddleName().isEmpty() && isCategorySetting;
            case 0:
                isCategorySetting = getPresetCategoryLargeName() != null
                        && !getPresetCategoryLargeName().isEmpty() && isCategorySetting;
        }

        return isCategorySetting;
    }

    public ArrayList<String> getPresetUserDifferenceDatas() {
        return mUserDifference;
    }

    /**
     * Non-numeric input is ignored, keeping the previous number.
     */
    public void setPresetNumber(String presetNumber){
        try{
            mPresetNo = Integer.parseInt(presetNumber);
        }catch(NumberFormatException e){
        }
    }

    public void setPresetName(String presetName){
        mPresetName = presetName;
    }

    public void setSearchPresetName(String searchPresetName){
        mSearchPresetName = searchPresetName;
    }

    public void setPresetCategoryLargeName(String categoryLargeName){
        mCategoryLargeName = categoryLargeName;
    }

    public void setPresetCategoryMiddleName(String categoryMiddleName){
        mCategoryMiddleName = categoryMiddleName;
    }

    public void setPresetCategorySmallName(String categorySmallName){
        mCategorySmallName = categorySmallName;
    }

    /**
     * レイアウト番号の設定を行う
     * 整数でない場合は「|」区切りの複数レイアウトとして扱う
     * @param value レイアウト番号
     */
    public void setPresetLayoutNumber(String value){
        // A plain integer is appended to the existing list, so calling with "3" and then "5"
        // yields [3, 5]. Anything else goes to the "|" form.
        if (isIntParse(value)) {
            mLayoutNumber.add(Integer.parseInt(value));
        }
        else {
            setPresetMultiLayoutNumber(value);
        }
    }

    private void setPresetMultiLayoutNumber(String value){
        // 「|」区切り文字で区切った場合は、複数レイアウト
        // デフォルトのレイアウト番号 > 整数でなければ0
        // 使用できるレイアウトNo  > *なら無設定
        String[] layout = value.split("\\|",0);
        // Exactly two parts are required. split with limit 0 drops trailing empty parts, so "3|"
        // or a string without "|" changes nothing, and "1|2|3" is ignored too.
        if (layout.length == 2) {
            // For example, "4|1,x,3" sets the default to 4 and all-select to false, and replaces
            // the layout list with [1, 3] because "x" does not parse.
            if (isIntParse(layout[0])) {
                mDefaultLayoutNumber = Integer.parseInt(layout[0]);
            }
            else {
                // A non-integer default part, such as in "*|1,2", sets the default layout to 0
                // rather than keeping the old value.
                mDefaultLayoutNumber = 0;
            }

            String tmpMultiLayout = layout[1];
            if(null != tmpMultiLayout){
                // With "*" the list is left untouched, so numbers added earlier stay in place
                // while all-select is true.
                mIsMultiLayoutAllSelect = tmpMultiLayout.equals("*") ? true : false;
                if (!mIsMultiLayoutAllSelect) {
                    //「*」以外の場合
                    final String UsingLayoutSeparator = ",";
                    String[] usingLayouts = layout[1].split(UsingLayoutSeparator,0);
                    List<Integer> layoutList = new ArrayList<>();
                    for (String usingLayout : usingLayouts) {
                        if (isIntParse(usingLayout)){
                            int layoutNo = Integer.parseInt(usingLayout);
                            layoutList.add(layoutNo);
                        }
                    }
                    // Replaces rather than appends, discarding numbers added by earlier calls.
                    mLayoutNumber = layoutList;
                }
            }
        }
    }

    /**
     * Parse success is the test, so "+7" and "-2" count as integers while null, "" and " 7" do
     * not.
     */
    private boolean isIntParse(String value) {
        boolean isIntParse = false;
        try {
            Integer.parseInt(value);
            isIntParse = true;
        } catch (NumberFormatException e) {
            isIntParse = false;
        }
        return isIntParse;
    }

    /**
     * When the list exists, its contents are replaced in place, so references obtained from
     * getPresetUserDifferenceDatas see the new data. The order of the given list is kept.
     */
    public void setPresetUserDifferenceDatas(List<String> data){
        if(mUserDifference != null){
            mUserDifference.clear();
        }else{
            mUserDifference = new ArrayList<>();
        }
        mUserDifference.addAll(data);
    }

    /**
     * Defaults used when a field never appears in the XML or fails to parse.
     */
    private int mPresetNo = 0;
    /**
     * These start empty rather than null, so a category that was never set fails isCategorySetting
     * through the isEmpty test. Getters return null only if a setter passed null.
     */
    private String mPresetName = "";
    private String mSearchPresetName = "";
    private String mCategoryLargeName = "";
    private String mCategoryMiddleName = "";
    private String mCategorySmallName = "";
    private int mDefaultLayoutNumber = 0;
    private boolean mIsMultiLayout = false;
    private boolean mIsMultiLayoutAllSelect = false;
    /**
     * Starts empty and grows with each LayoutNo element or plain-number setPresetLayoutNumber
     * call.
     */
    private List<Integer> mLayoutNumber = new ArrayList<>();
    private ArrayList<String> mUserDifference = new ArrayList<>();
}
