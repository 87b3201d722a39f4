/*
 * Describes one barcode item of a label format and answers every FieldEntry query from its
 * FormatBarcodeFieldEntryFileData. An input length above zero makes the item editable. It then
 * gets character and length checks, and its default value, prefix and suffix are cut from the
 * previous field value obtained through FieldValue, split at the 1-based input start position and
 * the input length. Without an input length, the value falls back to the fixed value.
 * setPresetValue wraps a preset in that prefix and suffix before storing it on matching text
 * entries. checkCharacter drops one digit position for EAN13_PRICE before delegating to the parent
 * check.
 */
package jp.co.telrinia.smapri;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * バーコードを表します。
 *
 */
public class BarcodeFieldEntry extends FieldEntry {

    private static final long serialVersionUID = -2784598255934218679L;

    /**
     * Package-private. The finders go to FieldEntry and are used later for previous values and for
     * resolving copy references.
     */
    BarcodeFieldEntry(FormatBarcodeFieldEntryFileData fileData,
                      FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
        super(fileData, formatFinder, projectFinder);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // FieldEntry.clone

        Object o = super.clone();

        return o;
    }

    @Override
    public int getFieldPresetNumber() {
        // FieldEntry.getFieldPresetNumber

        FormatBarcodeFieldEntryFileData fileData = (FormatBarcodeFieldEntryFileData)getFileData();

        int ret = fileData.getPresetNumber();

        return ret;
    }

    /**
     * Returns the first non-empty name among the input name, fixed name and copy name, treating
     * null as empty. The result is never null.
     */
    @Override
    public String getFieldName() {
        // FieldEntry.getFieldName

        FormatBarcodeFieldEntryFileData fileData = (FormatBarcodeFieldEntryFileData)getFileData();

        String inputName = fileData.getInputName();
        if (inputName == null) {
            inputName = "";
        }
        if (inputName.length() > 0) {
            return inputName;
        }

        String fixedName = fileData.getFixedName();
        if (fixedName == null) {
            fixedName = "";
        }
        if (fixedName.length() > 0) {
            return fixedName;
        }

        String copyName = fileData.getCopyName();
        if (copyName == null) {
            return "";
        } else {
            return copyName;
        }
    }

    @Override
    public int getLength() {
        // FieldEntry.getLength

        FormatBarcodeFieldEntryFileData fileData = (FormatBarcodeFieldEntryFileData)getFileData();

        int ret = fileData.getInputLength();

        return ret;
    }

    @Override
    public CharacterCheckType getCharacterCheckType() {
        // FieldEntry.getCharacterCheckType

        FormatBarcodeFieldEntryFileData fileData = (FormatBarcodeFieldEntryFileData)getFileData();

        // Without an input length no character rule applies, whatever the file data holds.
        if (fileData.getInputLength() > 0) {
            CharacterCheckType ret = CharacterCheckType.valueOfFileData(
                    fileData.getInputCharacterCheck());
            return ret;
        } else {
            return CharacterCheckType.DONT_CARE;
        }
    }

    @Override
    public LengthCheckType getLengthCheckType() {
        // FieldEntry.getLengthCheckType

        FormatBarcodeFieldEntryFileData fileData = (FormatBarcodeFieldEntryFileData)getFileData();

        // Likewise, without an input length no length rule applies.
        if (fileData.getInputLength() > 0) {
            LengthCheckType ret = LengthCheckType.valueOfFileData(
                    fileData.getInputLengthCheck());
            return ret;
        } else {
            return LengthCheckType.DONT_CARE;
        }
    }

    /**
     * デフォルト値文字列を返します。前回値の入力開始位置から入力長分の
     * 文字列です。入力欄ではない場合は空文字列を返します。
     */
    @Override
    public String getDefaultValue() throws FieldValueException {
        // FieldEntry.getDefaultValue

        FormatBarcodeFieldEntryFileData fileData = (FormatBarcodeFieldEntryFileData)getFileData();

        // Example: start position 3 and input length 4 become offsets 2 and 6, so the default
        // value is substringBytes(prev, 2, 6). getPrefix cuts from 0 to 2, and getSuffix starts at
        // 6.
        int inputLen = fileData.getInputLength();
        if (inputLen > 0) {
            int fieldIdNumber = getFieldIdNumber();
            FormatItemFinder formatFinder = getFormatFinder();
            ProjectItemFinder projectFinder = getProjectFinder();

            FieldValue fieldValue = new FieldValue(
                    fieldIdNumber, formatFinder, projectFinder, null);
            String prevStr = fieldValue.getPreviousFieldValueString(this);

            String defStr = null;

            // The file stores a 1-based position. A stored value of 0 or less becomes negative
            // here and is rejected with FieldValueException.
            int inputStartPos = fileData.getInputStartPosition() - 1;
            if (inputStartPos < 0) {
                String detailMessage = ExceptionMessages.
                        getFieldValueBarcodeInvalidInputStartPositionString();
                throw new FieldValueException(detailMessage);
            }
            try {
                // Encoding failures from substringBytes are rethrown as FieldValueException, with
                // the original exception as the cause.
                defStr = substringBytes(prevStr, inputStartPos, inputStartPos + inputLen);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                throw new FieldValueException(e.getMessage(), e);
            }

            // A null cut becomes an empty string, so callers never receive null from an input
            // item.
            if (defStr == null) {
                defStr = "";
            }
            return defStr;
        } else {
            return "";
        }
    }

    /**
     * 接頭辞文字列（前回値の入力開始位置より前の部分）を返します。
     * 入力欄ではない場合、または開始位置が先頭の場合は空文字列を返します。
     */
    @Override
    public String getPrefix() throws FieldValueException {
        // FieldEntry.getPrefix

        FormatBarcodeFieldEntryFileData fileData = (FormatBarcodeFieldEntryFileData)getFileData();

        int inputLen = fileData.getInputLength();
        if (inputLen <= 0) {
            // 入力欄ではない
            return "";
        }

        int fieldIdNumber = getFieldIdNumber();
        FormatItemFinder formatFinder = getFormatFinder();
        ProjectItemFinder projectFinder = getProjectFinder();

        FieldValue fieldValue = new FieldValue(
                fieldIdNumber, formatFinder, projectFinder, null);
        String prevStr = fieldValue.getPreviousFieldValueString(this);

        int inputStartPos = fileData.getInputStartPosition() - 1;
        if (inputStartPos < 0) {
            String detailMessage = ExceptionMessages.
                    getFieldValueBarcodeInvalidInputStartPositionString();
            throw new FieldValueException(detailMessage);
        }
        // After the check above, only 0 reaches this branch: a start at the first position has
        // nothing before it.
        if (inputStartPos <= 0) {
            // 開始位置が先頭
            return "";
        }

        String ret;
        try {
            ret = substringBytes(prevStr, 0, inputStartPos);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new FieldValueException(e.getMessage(), e);
        }

        return ret;
    }

    /**
     * 接尾辞文字列（前回値の入力範囲より後ろの部分）を返します。
     * 入力欄ではない場合は空文字列を返します。
     */
    @Override
    public String getSuffix() throws FieldValueException {
        // FieldEntry.getSuffix

        FormatBarcodeFieldEntryFileData fileData = (FormatBarcodeFieldEntryFileData)getFileData();

        int inputLen = fileData.getInputLength();
        if (inputLen <= 0) {
            // 入力欄ではない
            return "";
        }

        int fieldIdNumber = getFieldIdNumber();
        FormatItemFinder formatFinder = getFormatFinder();
        ProjectItemFinder projectFinder = getProjectFinder();

        FieldValue fieldValue = new FieldValue(
                fieldIdNumber, formatFinder, projectFinder, null);
        String prevStr = fieldValue.getPreviousFieldValueString(this);

        int inputStartPos = fileData.getInputStartPosition() - 1;
        if (inputStartPos < 0) {
            String detailMessage = ExceptionMessages.
                    getFieldValueBarcodeInvalidInputStartPositionString();
            throw new FieldValueException(detailMessage);
        }
        // The suffix begins right after the input range, at the start offset plus the input
        // length.
        int inputEndPos = inputStartPos + fileData.getInputLength();

        String ret;
        try {
            ret = substringBytes(prevStr, inputEndPos);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new FieldValueException(e.getMessage(), e);
        }

        return ret;
    }

    /**
     * 現在設定されている値文字列を返します。
     */
    @Override
    public String getValue() {
        // FieldEntry.getValue

        FormatBarcodeFieldEntryFileData fileData = (FormatBarcodeFieldEntryFileData)getFileData();

        int inputLen = fileData.getInputLength();
        int fixedLen = fileData.getFixedLength();

        // Input items return the value held by FieldEntry. Otherwise a positive fixed length
        // yields the fixed value, and an item with neither returns null.
        if (inputLen > 0) {
            return super.getValue();
        } else {
            if (fixedLen > 0) {
                return fileData.getFixedValue();
            } else {
                return null;
            }
        }
    }

    /**
     * EAN13_PRICE タイプでは、接頭辞を含めて 8 桁目にあたる文字を除いた
     * 文字列をチェックします。null の場合はチェックしません。
     */
    @Override
    protected void checkCharacter(String value) throws CharacterCheckException {
        // FieldEntry.checkCharacter

        if (value == null) {
            return;
        }

        // Collects the value without its eighth label position. Any break out of checkDone leaves
        // value unchanged, so the whole value is checked.
        String t = "";

        // A do-while(false) with a label gives one exit point: each break skips the trimming.
        checkDone: do {

            if (getBarcodeType() != BarcodeType.EAN13_PRICE) {
                break checkDone;
            }

            try {
                String prefix = getPrefix();
                if (prefix == null) {
                    prefix = "";
                }
                String prefixBytesString = null;
                try {
                    // Round-tripping through US-ASCII replaces non-ASCII characters, so a mismatch
                    // means the prefix is not plain ASCII and nothing is trimmed.
                    prefixBytesString = new String(prefix.getBytes("US-ASCII"), "US-ASCII");
                } catch (UnsupportedEncodingException ex) {
                    break checkDone;
                }
                if (!prefixBytesString.equals(prefix)) {
                    break checkDone;
                }

                String valueBytesString = null;
                try {
                    valueBytesString = new String(value.getBytes("US-ASCII"), "US-ASCII");
                } catch (UnsupportedEncodingException ex) {
                    break checkDone;
                }
                if (!valueBytesString.equals(value)) {
                    break checkDone;
                }

                int pLen = prefix.length();
                int vLen = value.length();
                if (vLen <= 0) {
                    break checkDone;
                }
                // Keeps the value characters in label positions 1 to 7 (counted after the prefix
                // characters), skips position 8 and keeps the rest. Example: prefix "2" and value
                // "123456789012" give len 6, so t is "123456"; i = 7 then appends "89012", and the
                // "7" is dropped. A prefix of 8 or more characters drops nothing.
                int p7len = 7 - pLen;
                int len = Math.min(vLen, p7len); // 先頭からコピーするバイト数
                if (len > 0) {
                    t = value.substring(0, len);
                }

                int i = 8 - pLen;
                i = Math.max(0, i);
                if (i < vLen) {
                    t = t + value.substring(i);
                }

                // チェックする
                value = t;
            } catch (FieldValueException ex) {
                // A failed prefix lookup also falls back to checking the untrimmed value.
                break checkDone;
            } // try-catch
        } while (false);

        super.checkCharacter(value);
    }

    /**
     * バーコード種別を返します。
     *
     * @return バーコード種別
     */
    public BarcodeType getBarcodeType() {
        // BarcodeFieldEntry.getBarcodeType

        FormatBarcodeFieldEntryFileData fileData = (FormatBarcodeFieldEntryFileData)getFileData();

        BarcodeType ret =
                BarcodeType.valueOfFileData(fileData.getBarcodeType());

        return ret;
    }

    /**
     * チェックデジットの付加処理の種別を返します。
     *
     * @return チェックデジットの付加処理の種別
     */
    public CheckDigitBehaviorType getCheckDigitBehavior() {
        // BarcodeFieldEntry.getCheckDigitBehavior

        FormatBarcodeFieldEntryFileData fileData = (FormatBarcodeFieldEntryFileData)getFileData();

        CheckDigitBehaviorType ret =
                CheckDigitBehaviorType.valueOfFileData(
                        fileData.getCheckDigitBehavior());

        return ret;
    }

    /**
     * この項目が入力項目であるかどうかを返します。
     *
     * @return 入力項目である場合は true、そうでない場合は false を返します。
     */
    @Override
    public boolean isInputItem() {
        // FieldEntry.isInputItem

        FormatBarcodeFieldEntryFileData fileData = (FormatBarcodeFieldEntryFileData)getFileData();

        // Needs both a positive input length and the input flag; an input length without the flag
        // is still not an input item.
        if ((fileData.getInputLength() > 0)
                && (fileData.getIsInput())) {
            return true;
        }

        return false;
    }

    /**
     * 指定項目にプリセットデータが設定されているかどうかを返します。
     */
    @Override
    public boolean isSetPresetDataItem() {
        // FieldEntry.isSetPresetDataItem

        FormatBarcodeFieldEntryFileData fileData = (FormatBarcodeFieldEntryFileData)getFileData();

        // A preset number above zero counts as set; 0 or a negative number means none.
        if (fileData.getPresetNumber() > 0) {
            return true;
        }

        return false;
    }

    /**
     * 指定項目が参照している（コピーしている）項目の固定フィールド ID を
     * 返します。参照関係 (2 以上の深さがある参照関係を含みます。) はすべて
     * 追跡し、その項目に影響しているすべての項目を返します。
     *
     * @return 参照している（コピーしている）項目の固定フィールド ID、
     * 何もしていない場合は空リストが返されます。
     */
    @Override
    List<Integer> getReferenceFieldIdNumbers() {
        // Ids come depth-first: each copy id is followed by the ids its entries refer to. The list
        // is not deduplicated, so an id reached through two copy chains appears twice.
        List<Integer> ret = new ArrayList<Integer>();

        FormatItemFinder formatFinder = getFormatFinder();

        FormatBarcodeFieldEntryFileData fileData = (FormatBarcodeFieldEntryFileData)getFileData();

        List<FormatCopyFieldFileData> copyFields = fileData.getCopyFields();
        for (FormatCopyFieldFileData copyField : copyFields) {
            int copyFieldIdNumber = copyField.getCopyFieldIdNumber();
            ret.add(Integer.valueOf(copyFieldIdNumber));

            // Recursing through every entry with the copied id collects chains of any depth.
            List<FieldEntry> fieldEntries =
                    formatFinder.findFieldEntries(copyFieldIdNumber);
            for (FieldEntry fieldEntry : fieldEntries) {
                ret.addAll(fieldEntry.getReferenceFieldIdNumbers());
            }
        }

        return ret;
    }

    /**
     * 指定文字列をプリセットデータ値として設定します。 接頭辞と接尾辞が既に
     * 設定されているときは、それらを含めた文字列として記録されます。
     *
     * @param presetDataValueString
     *            このオブジェクトの presetDataValueString に設定する文字列。
     */
    @Override
    public void setPresetValue(String presetDataValueString) {
        // FieldEntry.setPresetValue

        FormatBarcodeFieldEntryFileData fileData = (FormatBarcodeFieldEntryFileData)getFileData();

        // Input items store the preset, with the full surrounding text, on text entries. Other
        // items store it directly on the file data.
        boolean isInput = fileData.getIsInput();
        if (isInput) {
            // 接頭辞と接尾辞を付加した文字列を格納します。
            String t = presetDataValueString;
            // If the prefix or suffix cannot be computed, that part is left off and the preset is
            // still stored.
            try {
                t = getPrefix() + t;
            } catch (FieldValueException ex) {
                // ignore
            }
            try {
                t = t + getSuffix();
            } catch (FieldValueException ex) {
                // ignore
            }

            FormatItemFinder formatFinder = getFormatFinder();
            int fieldIdNumber = getFieldIdNumber();
            List<FieldEntry> fieldEntries =
                    formatFinder.findFieldEntries(fieldIdNumber);
            for (FieldEntry fieldEntry : fieldEntries) {
                int fid = fieldEntry.getFieldIdNumber();
                // Entries are checked by id again, and only TextFieldEntry instances receive the
                // value; other entry types are left unchanged.
                if (fid == fieldIdNumber) {
                    if (fieldEntry instanceof TextFieldEntry) {
                        TextFieldEntry textFieldEntry =
                                (TextFieldEntry)fieldEntry;
                        textFieldEntry.setFixDefaultValue(t);
                    }
                }
            }
        } else {
            fileData.setFixDefaultValueForPreset(presetDataValueString);
        }
    }

}
