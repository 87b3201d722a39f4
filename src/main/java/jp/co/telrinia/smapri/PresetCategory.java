/*
 * Copies one preset's number, name, layout list and three category names at construction, and
 * answers whether that preset passes a large/middle/small category filter. A match at each level
 * also requires every higher level to match, and a null filter at any level accepts all values
 * there. Later changes to the PresetData's strings are not seen here, but the layout list is the
 * same object.
 */
package jp.co.telrinia.smapri;

import java.util.List;

public class PresetCategory {

    PresetCategory( PresetData presetData ) {
        mPresetNumber = presetData.getPresetNumber();
        mPresetName = presetData.getPresetName();
        mPresetLayoutNumber = presetData.getPresetLayoutNumber();
        mCategoryLargeName = presetData.getPresetCategoryLargeName();
        mCategoryMiddleName = presetData.getPresetCategoryMiddleName();
        mCategorySmallName = presetData.getPresetCategorySmallName();
    }

    /**
     * Uses plain equality, so case and surrounding spaces must match exactly.
     */
    public boolean isLargeCategoryMatch(String categoryLargeName) {
        //null ⇒ 全てに一致するのでtrue。
        if (categoryLargeName == null) {
            return true;
        }
        if (mCategoryLargeName != null) {
            return mCategoryLargeName.equals(categoryLargeName);
        }

        return false;
    }

    public boolean isMiddleCategoryMatch(String categoryLargeName, String categoryMiddleName) {
        //第二カテゴリが選択されていない場合、全カテゴリと比較する為
        //比較対象が無いのでtrue。
        boolean isMiddleCategory = false;
        if (categoryMiddleName == null) {
            isMiddleCategory = true;
        } else {

            //mCategoryMiddleNameがnull説はおかしい。
            if (mCategoryMiddleName != null) {
                isMiddleCategory = mCategoryMiddleName.equals(categoryMiddleName);
            }
            else {
                isMiddleCategory = false;
            }
        }

        // For example, filter ("Food", null) matches a preset with large name "Food" and any
        // middle name, while ("Food", "Fruit") also needs middle name "Fruit".
        return (isMiddleCategory && isLargeCategoryMatch(categoryLargeName));
    }

    public boolean isSmallCategoryMatch(String categoryLargeName, String categoryMiddleName,String categorySmallName) {
        //第三カテゴリが選択されていない場合、全カテゴリと比較する為
        //比較対象が無いのでtrue。
        boolean isSmallCategory = false;
        if (categorySmallName == null) {
            isSmallCategory = true;
        } else {

            //mCategorySmallNameがnull説はおかしい。
            if (mCategorySmallName != null) {
                isSmallCategory = mCategorySmallName.equals(categorySmallName);
            }
            else {
                isSmallCategory = false;
            }
        }

        // A null small filter still checks the middle and large levels, so ("Food", "Fruit", null)
        // matches every small category under Food/Fruit.
        return (isSmallCategory &&
                isMiddleCategoryMatch(categoryLargeName, categoryMiddleName));
    }

    public int getPresetNumber() {
        return mPresetNumber;
    }

    public String getPresetName() {
        return mPresetName;
    }

    public List<Integer> getPresetLayoutNumber() {
        return mPresetLayoutNumber;
    }

    public String getCategoryLargeName() {
        return mCategoryLargeName;
    }

    public String getCategoryMiddleName() {
        return mCategoryMiddleName;
    }

    public String getCategorySmallName() {
        return mCategorySmallName;
    }

    /**
     * Filled only by the constructor; there are no setters.
     */
    private int mPresetNumber;
    private String mPresetName;
    private List<Integer> mPresetLayoutNumber;
    private String mCategoryLargeName;
    private String mCategoryMiddleName;
    private String mCategorySmallName;
}
