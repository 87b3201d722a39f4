/*
 * Enumerates font properties and converts between a set of them and their file text.
 * valueOfFileData reads either a positive integer bit mask or a list of names separated by '|'.
 * toFileData always writes the name form in declaration order, so a set written by toFileData
 * reads back as the same set.
 */
package jp.co.telrinia.smapri;

import java.util.EnumSet;

/**
 * フォントの設定プロパティ列挙
 */
public enum FontNatureType {

    /** イタリック */ITALIC,
    /** アンダーライン */UNDERSCORE,
    /** 反転 */NEGATIVE,
    /** 輪郭 */OUTLINED,
    /** 打ち消し線 */STRIKEOUT,
    /** 太字 */BOLD,
    /** レギュラー */REGULAR,
    /** 斜体 OBLIQUE */OBLIQUE
    ;
    
    
    /**
     * フォントの設定プロパティのファイルデータからフォントの設定プロパティの列挙セットを取得します。
     * 
     * @param value
     *            フォントの設定プロパティのファイルデータ
     * @return フォントの設定プロパティ列挙のセット
     */
    static EnumSet<FontNatureType> valueOfFileData(String value) {
        // A null value gives an empty set.
        EnumSet<FontNatureType> setFontNatures = EnumSet.noneOf(FontNatureType.class);
        if (value != null) {
            {
                int number = 0;
                try {
                    // Text that is not an integer leaves number at 0 and falls through to the name
                    // form.
                    number = Integer.parseInt(value);
                } catch (Exception e) {
                    // 数値変換性エラー
                }
                // Only a positive number is treated as a bit mask, so "0" or a negative number
                // goes to name parsing and, matching no name, yields an empty set.
                if (number > 0) {
                    // Bits 1 to 64 map to the first seven constants in order and 512 maps to
                    // OBLIQUE. Bits 128 and 256 and any higher bits are ignored, e.g. 33 gives
                    // ITALIC and BOLD.
                    if ((number & 1) == 1) {
                        setFontNatures.add(FontNatureType.ITALIC);
                    }
                    if ((number & 2) == 2) {
                        setFontNatures.add(FontNatureType.UNDERSCORE);
                    }
                    if ((number & 4) == 4) {
                        setFontNatures.add(FontNatureType.NEGATIVE);
                    }
                    if ((number & 8) == 8) {
                        setFontNatures.add(FontNatureType.OUTLINED);
                    }
                    if ((number & 16) == 16) {
                        setFontNatures.add(FontNatureType.STRIKEOUT);
                    }
                    if ((number & 32) == 32) {
                        setFontNatures.add(FontNatureType.BOLD);
                    }
                    if ((number & 64) == 64) {
                        setFontNatures.add(FontNatureType.REGULAR);
                    }
                    if ((number & 512) == 512) {
                        setFontNatures.add(FontNatureType.OBLIQUE);
                    }
                } else {

                    // Names are split on '|', trimmed and matched ignoring case, and unknown names
                    // are skipped, so "Bold | italic | shadow" gives BOLD and ITALIC.
                    String[] mOptionStrings = value.split("\\|");
                    for (String optionString : mOptionStrings) {
                        optionString = optionString.trim();
                        if (optionString.equalsIgnoreCase("italic")) {
                            setFontNatures.add(FontNatureType.ITALIC);
                        } else if (optionString.equalsIgnoreCase("underscore")) {
                            setFontNatures.add(FontNatureType.UNDERSCORE);
                        } else if (optionString.equalsIgnoreCase("negative")) {
                            setFontNatures.add(FontNatureType.NEGATIVE);
                        } else if (optionString.equalsIgnoreCase("outlined")) {
                            setFontNatures.add(FontNatureType.OUTLINED);
                        } else if (optionString.equalsIgnoreCase("strikeout")) {
                            setFontNatures.add(FontNatureType.STRIKEOUT);
                        } else if (optionString.equalsIgnoreCase("bold")) {
                            setFontNatures.add(FontNatureType.BOLD);
                        } else if (optionString.equalsIgnoreCase("regular")) {
                            setFontNatures.add(FontNatureType.REGULAR);
                        } else if (optionString.equalsIgnoreCase("oblique")) {
                            setFontNatures.add(FontNatureType.OBLIQUE);
                        }
                    }
                }
            }
        }
        return setFontNatures;
    }

    /**
     * Enumセットからフォント設定プロパティのファイルデータに変更します。
     * 
     * @param enumSet
     *            フォント設定プロパティのEnumSet
     * @return フォント設定プロパティのファイルデータ
     */
    static String toFileData(EnumSet<FontNatureType> enumSet) {
        // Names are joined with '|' in the fixed order below, whatever order the set was built in,
        // e.g. {BOLD, ITALIC} gives "italic|bold"; an empty set gives an empty string.
        StringBuilder builder = new StringBuilder();
        if (enumSet.contains(FontNatureType.ITALIC)) {
            // The separator is added only once a name has already been written, so there is no
            // leading '|'.
            if (builder.length() > 0) {
                builder.append("|");
            }
            builder.append("italic");
        }
        if (enumSet.contains(FontNatureType.UNDERSCORE)) {
            if (builder.length() > 0) {
                builder.append("|");
            }
            builder.append("underscore");
        }
        if (enumSet.contains(FontNatureType.NEGATIVE)) {
            if (builder.length() > 0) {
                builder.append("|");
            }
            builder.append("negative");
        }
        if (enumSet.contains(FontNatureType.OUTLINED)) {
            if (builder.length() > 0) {
                builder.append("|");
            }
            builder.append("outlined");
        }
        if (enumSet.contains(FontNatureType.STRIKEOUT)) {
            if (builder.length() > 0) {
                builder.append("|");
            }
            builder.append("strikeout");
        }
        if (enumSet.contains(FontNatureType.BOLD)) {
            if (builder.length() > 0) {
                builder.append("|");
            }
            builder.append("bold");
        }
        if (enumSet.contains(FontNatureType.REGULAR)) {
            if (builder.length() > 0) {
                builder.append("|");
            }
            builder.append("regular");
        }
        if (enumSet.contains(FontNatureType.OBLIQUE)) {
            if (builder.length() > 0) {
                builder.append("|");
            }
            builder.append("oblique");
        }
        return builder.toString();
    }
}
