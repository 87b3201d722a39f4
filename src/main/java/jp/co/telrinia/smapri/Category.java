/*
 * Wraps one node of the index category tree held in IndexCategoryFileData. Child Category wrappers
 * are built lazily on first request and cached in mSubCategories. Reference flags live in the file
 * data: deleteRefer clears them down the whole subtree, while DeleteForSearchNotRefer clears only
 * this node, and only when no direct child is referenced. The node stores format id numbers, not
 * formats; getFormats resolves them through the shared ProjectItemFinder, which each child
 * receives from its parent.
 */
package jp.co.telrinia.smapri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * カテゴリ
 */
public class Category {
    private IndexCategoryFileData mFileData;
    /**
     * Null until getSubCategories first runs. After that it is the single cache of child wrappers,
     * and addSubCategories appends to it, so repeated calls return the same Category objects.
     */
    private ArrayList<Category> mSubCategories;
    private ProjectItemFinder mProjectFinder;

    Category(IndexCategoryFileData fileData, ProjectItemFinder projectFinder) {
        mFileData = fileData;
        mSubCategories = null;
        mProjectFinder = projectFinder;
    }

    /**
     * カテゴリ名を取得する。
     * @return カテゴリ名
     */
    public String getName() {
        return mFileData.getName();
    }

    /**
     * 下階層のカテゴリを取得する。
     * @param isRefer 参照のみかどうか
     * @return カテゴリのリスト
     */
    public List<Category> getSubCategories(boolean isRefer) {
        // Child wrappers are created once, from the file data's children at the time of the first
        // call.
        if (mSubCategories == null) {
            mSubCategories = new ArrayList<>();

            for (IndexCategoryFileData childFileData : mFileData.getSubCategories()) {
                Category child = new Category(childFileData, mProjectFinder);
                mSubCategories.add(child);
            }
        }
        if (!isRefer) {
            return mSubCategories;
        } else {
            // With isRefer true, each call returns a new filtered list, so changes to it do not
            // reach the cache. With false, the cached list itself is returned.
            List<Category> retCategories = new ArrayList<>();
            for(Category category : mSubCategories) {
                if(category.getRefer()) {
                    retCategories.add(category);
                }
            }
            return retCategories;
        }
    }

    /**
     * カテゴリを追加する。
     * @param name カテゴリ名
     * @return 追加したカテゴリ
     */
    public Category addSubCategories(String name) {
        IndexCategoryFileData fileData = new IndexCategoryFileData();
        fileData.setName(name);
        fileData.addRefer();
        // Builds the cache from the existing children before the new node is added to the file
        // data. This makes mSubCategories non-null for the add below and builds the cache from the
        // children present before the new one.
        getSubCategories(false);
        mFileData.addSubCategories(fileData);

        Category child = new Category(fileData, mProjectFinder);
        mSubCategories.add(child);

        return child;
    }

    /**
     * 下階層のフォーマットを取得する。
     * @return フォーマットのリスト
     * @throws IOException
     * @throws InvalidXMLDocumentException
     */
    public List<Format> getFormats() throws IOException, InvalidXMLDocumentException {
        return getFormats(true);
    }

    public List<Format> getFormats(boolean isRefer) throws IOException, InvalidXMLDocumentException {
        ArrayList<Format> formats = new ArrayList<>();

        for (IndexFormatFileData fileData : mFileData.getFormats()) {
            int idNumber = fileData.getIdNumber();
            // A null finder yields an empty list, and ids the finder does not resolve are skipped,
            // so the result can be shorter than the id list.
            Format f = (mProjectFinder == null) ? null : mProjectFinder.findFormat(idNumber, isRefer);
            if (f != null) {
                formats.add(f);
            }
        }

        return formats;
    }

    public List<Integer> getPresetNumbers() {
        return mFileData.getPresetNumbers();
    }

    public void deleteRefer() {
        mFileData.deleteRefer();
        // Recurses through every descendant, building each child cache on the way.
        for (Category category : getSubCategories(false)) {
            category.deleteRefer();
        }

    }
    /**
     * カテゴリの参照を削除する。
     * 下階層のカテゴリのどれかが参照していればカテゴリの参照を削除しない。
     */
    public void DeleteForSearchNotRefer(){
        // Only direct children are checked; a deeper descendant counts only through its parent's
        // own flag.
        for (Category category : getSubCategories(false)) {
            if(category.getRefer()){
                return ;
            }
        }
        mFileData.deleteRefer();
    }

    public void addRefer(String path){
        mFileData.addRefer(path);
    }
    
    public void addRefer(){
        mFileData.addRefer();
    }

    public boolean getRefer(){
        return mFileData.getIsRefer();
    }
}
