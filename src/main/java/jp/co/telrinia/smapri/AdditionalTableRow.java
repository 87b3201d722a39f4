/*
 * Holds one row of an additional table: a registration number, a string value and a graphic file
 * name. The two-argument constructor leaves the file name null. Both constructors pass null to the
 * parent, and the overridden getters return this class's own fields instead.
 */
package jp.co.telrinia.smapri;

/**
 * 加工データファイルの追加テーブルの行です。
 */
public class AdditionalTableRow extends TableRow {

    private static final long serialVersionUID = -6785053982761480363L;

    private int mRegistrationNumber;
    private String mStringValue;
    private String mGraphicFileName;

    /**
     * 指定された文字列による追加テーブル行を生成します。
     *
     * @param registrationNumber 登録番号
     * @param stringValue        文字列
     */
    public AdditionalTableRow(int registrationNumber, String stringValue) {
        super(null, null);

        mRegistrationNumber = registrationNumber;
        mStringValue = stringValue;
        mGraphicFileName = null;
    }

    /**
     * 指定された画像ファイル名による追加テーブル行を生成します。
     *
     * @param registrationNumber 登録番号
     * @param stringValue        文字列
     * @param graphicFileName    画像ファイル名
     */
    public AdditionalTableRow(int registrationNumber, String stringValue,
                              String graphicFileName) {
        super(null, null);

        mRegistrationNumber = registrationNumber;
        mStringValue = stringValue;
        mGraphicFileName = graphicFileName;
    }

    /**
     * Adds nothing to the parent's clone; the result is whatever the parent's clone produces.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        Object o = super.clone();

        return o;
    }

    @Override
    public int getRegistrationNumber() {
        return mRegistrationNumber;
    }

    @Override
    public String getStringValue() {
        return mStringValue;
    }

    @Override
    public String getGraphicFileName() {
        return mGraphicFileName;
    }

}
