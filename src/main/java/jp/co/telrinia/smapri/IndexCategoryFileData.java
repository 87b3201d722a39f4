/*
 * Holds one category element of the index XML as a SAX handler, keeping the category's name and
 * preset numbers, its nested subcategories and its format entries. Nested category and format
 * elements are handed to new child handlers when they open and collected when they close, so a
 * tree of any depth is built. A referred flag is raised by any preset number that parses, any
 * format with an id above zero, any referred subcategory, addSubCategories or addRefer, and is
 * cleared by deleteRefer.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

///<summary>categoryノードの詳細情報を扱うクラスです。</summary>

final class  IndexCategoryFileData extends FileData implements Serializable {
    ///<summary>rootノードの要素名です。</summary>
    public static final String ELEMENT_NAME_ROOT        = "category";
    public static final String ELEMENT_NAME_ROOT_PRESET = "preset";

    ///<summary>nameの属性名です。</summary>
    private static final String ATTRIBUTE_NAME_NAME        = "name";
    private static final String ATTRIBUTE_NAME_PRESET      = "presetNumber";

    /// <summary> 
    /// Serialize ID for Serializable interface 
    /// </summary>  
    private static final long serialVersionUID = -5910113893329424067L;

    ///<summay>属性</summary>
    private String mName = "";
    /**
     * Getters return these lists themselves, so callers that change them change this object.
     */
    private ArrayList<IndexCategoryFileData>   mSubCategories = new ArrayList<IndexCategoryFileData>();
    private ArrayList<IndexFormatFileData>     mFormats       = new ArrayList<IndexFormatFileData>();
    private ArrayList<Integer>                mPresets       = new ArrayList<Integer>();

    private boolean                            mIsRefer       = false;

    public IndexCategoryFileData(){
        super();
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // Lists are emptied before parsing so a reused object keeps no earlier children; the name
        // and referred flag are not reset.
        mSubCategories.clear();
        mFormats.clear();
        mPresets.clear();
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);
        // Depth 1 is this category's own element; depth 2 is a direct child of it.
        int depth = getNestedElementCount();
        if(depth == 1){
            if( localName.equals(ELEMENT_NAME_ROOT) ) {
                loadRootAttributes(atts);
            }
        }
        else if(depth == 2) {
            String parentLocalName = getElementLocalName(0);
            if (parentLocalName.equals(ELEMENT_NAME_ROOT)) {
                if (localName.equals(ELEMENT_NAME_ROOT)) {
                    startChildElement(namespaceURI, localName, qName, atts, new IndexCategoryFileData());
                } else if (localName.equals("format")) {
                    startChildElement(namespaceURI, localName, qName, atts, new IndexFormatFileData());
                } else if( localName.equals(ELEMENT_NAME_ROOT_PRESET) ) {
                    // A preset child's attributes are read as if they sat on the category itself,
                    // so its presetNumber joins mPresets and a name attribute on it would replace
                    // mName.
                    loadRootAttributes(atts);
                }
            }
        }
    }

    public String getName(){
        return mName;
    }

    public void setName(String name){
        mName = name;
    }

    public List<IndexCategoryFileData> getSubCategories(){
        return mSubCategories;
    }

    public void addSubCategories(IndexCategoryFileData categories){
        // Adding a subcategory marks this one referred too.
        mIsRefer = true;
        mSubCategories.add(categories);
    }

    public List<IndexFormatFileData> getFormats(){
        return mFormats;
    }

    public List<Integer> getPresetNumbers(){
        return mPresets;
    }

    public boolean getIsRefer(){
        return mIsRefer;
    }

    public void deleteRefer() {
        // Subcategories are kept; only this level's formats and presets are cleared.
        mIsRefer = false;
        mFormats.clear();
        mPresets.clear();
    }

    public void addRefer(String str){
        try{
            // A string that is not an integer, such as "A1", is ignored and leaves the flag
            // unchanged.
            int preset = Integer.parseInt(str);
            mPresets.add(preset);
            mIsRefer = true;
        }
        catch(NumberFormatException e){
            //整数変換できなければ無視
        }
    }

    public void addRefer(){
        mIsRefer = true;
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // Depth is read before the base class closes the element, so 2 here means a direct child
        // is ending.
        int depth = getNestedElementCount();
        if(depth == 2) {
            String parentLocalName = getElementLocalName(0);
            if (parentLocalName.equals(ELEMENT_NAME_ROOT)) {
                if (localName.equals(ELEMENT_NAME_ROOT)) {
                    IndexCategoryFileData sc = (IndexCategoryFileData)endChildElement(namespaceURI, localName, qName);
                    mSubCategories.add(sc);
                    // A referred subcategory makes its parent referred, which carries the flag up
                    // the tree as each level closes.
                    if( sc.mIsRefer ) {
                        mIsRefer = true;
                    }
                } else if (localName.equals("format")) {
                    IndexFormatFileData data = (IndexFormatFileData)endChildElement(namespaceURI, localName, qName);
                    mFormats.add(data);
                    if( data.getIdNumber() > 0 ) {
                        mIsRefer = true;
                    }
                } else if( localName.equals(ELEMENT_NAME_ROOT_PRESET) ) {
                    //何もしない。
                }
            }
        }
        super.endElement(namespaceURI, localName, qName);
    }

    @Override
    protected void loadRootAttributes( Attributes atts ) {
        super.loadRootAttributes(atts);
        int count = atts.getLength();
        for( int i = 0; i < count; i++ ) {
            String localName = atts.getLocalName(i);
            String value = atts.getValue(i);
            if( localName.equals(ATTRIBUTE_NAME_NAME) ) {
                mName = value;
            }
            if( localName.equals(ATTRIBUTE_NAME_PRESET) ) {
                try{
                    int preset = Integer.parseInt(value);
                    mPresets.add(preset);
                    mIsRefer = true;
                }
                catch(NumberFormatException e){
                    //整数変換できなければ無視
                }
            }
        }
    }
}
