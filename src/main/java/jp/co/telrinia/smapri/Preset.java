/*
 * Read-only view of one preset record: each getter forwards to the PresetData passed at
 * construction, and the class holds no state of its own. clone uses Object's shallow copy, so a
 * clone shares the same PresetData and its lists.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Preset implements Serializable, Cloneable {
    private static final long serialVersionUID = 5908928456404548830L;

    /**
     * Never replaced after construction. Every getter reads through it, so later updates to the
     * PresetData show up here.
     */
    private PresetData mFileData;

    Preset( PresetData fileData )
    {
        mFileData = fileData;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    public int getPresetNumber(){
        return mFileData.getPresetNumber();
    }

    public String getPresetName() {
        return mFileData.getPresetName();
    }

    public String getSearchPresetName(){
        return mFileData.getSearchPresetName();
    }

    public String getPresetCategoryLargeName(){
        return mFileData.getPresetCategoryLargeName();
    }

    public String getPresetCategoryMiddleName(){
        return mFileData.getPresetCategoryMiddleName();
    }

    public String getPresetCategorySmallName(){
        return mFileData.getPresetCategorySmallName();
    }

    public int getPresetDefaultLayoutNumber(){
        return mFileData.getPresetDefaultLayoutNumber();
    }

    public boolean getPresetIsMultiLayoutAllSelec(){
        return mFileData.getPresetIsMultiLayoutAllSelect();
    }

    /**
     * Returns the data object's own list, so changes made through it show up in the PresetData and
     * in any clone.
     */
    public List<Integer> getPresetLayoutNumber(){
        return mFileData.getPresetLayoutNumber();
    }

    public ArrayList<String> getPresetUserDifferenceDatas(){
        return mFileData.getPresetUserDifferenceDatas();
    }
}
