/*
 * Wraps a possibly null Format and answers questions about it. Scalar settings such as version,
 * encoding, charset, tax figures and printing flags are forwarded to the format. When there is no
 * format they fall back to null, an empty string, false or the current time. Each list method
 * walks the format's items once, keeps the items of one type, and returns a new list, so adding to
 * or removing from the result leaves the format's item list unchanged. findFieldEntries matches a
 * field by its own id number, by a result id of a calculating price field, or by the input id of
 * an input table field.
 */
package jp.co.telrinia.smapri;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 帳票の項目のヘルパ。
 */
class FormatItemFinder implements java.io.Serializable {
	private static final long serialVersionUID = 3591449848359605589L;
	/**
	 * Assigned only in the constructor and may be null, which is why every accessor checks it
	 * first.
	 */
	private Format mFormat; ///< 帳票。操作対象のオブジェクト。

	/**
	  * コンストラクタ。
	 */
	public FormatItemFinder(final Format format) {
		mFormat = format;
	}

	/**
	 * タグセットの version 属性値を取得した結果を返す。
	 * @return タグセットの version 属性値を取得した結果。
	 */
	public BigDecimal getVersion() {
		return ((mFormat == null) ? null : mFormat.getVersion());
	}

	/**
	 * タグ　セットの encoding 属性値を取得した結果を返す。
	 * @return タグ　セットの encoding 属性値を取得した結果。
	 */
	public String getEncodingName() {
		// Returns an empty string, not null, when there is no format.
		return ((mFormat == null) ? "" : mFormat.getEncodingName());
	}

	/**
	 * タグセットの encoding 属性値に対応する java.nio.charset.CharSet オブジェクトを取得した結果を返す。
	 * @return タグセットの encoding 属性値に対応する java.nio.charset.CharSet オブジェクトを取得した結果。
	 */
	public Charset getCharset()
		throws IllegalCharsetNameException, UnsupportedCharsetException {
		// With no format this returns null without throwing, so the declared charset exceptions
		// can only come from the format's own lookup.
		return ((mFormat == null) ? null : mFormat.getCharset());
	}

	/**
	 * tax-discount-percent 属性値を取得した結果を返す。
	 * @return tax-discount-percent 属性値を取得した結果。
	 */
	public BigDecimal getTaxDiscountPercent() {
		return ((mFormat == null) ? null : mFormat.getTaxDiscountPercent());
	}

	/**
	 * tax2 属性値を取得した結果を返す。
	 * @return tax2 属性値を取得した結果。
	 */
	public BigDecimal getTax2() {
		return ((mFormat == null) ? null : mFormat.getTax2());
	}

	/**
	 * 値元項目の変数結合結果が空文字の場合に、演算を行うか否かの属性値を取得した結果を返す。
	 * @return 値元項目の変数結合結果が空文字の場合に、演算を行うか否かの属性値を取得した結果。
	 */
	public boolean isAllowNoPrice() {
		// A missing format counts as false, and so does isZeroPricePrinting below.
		return ((mFormat == null) ? false : mFormat.isAllowNoPrice());
	}

	/**
	 * 演算結果が０の場合に、演算結果を帳票内容へ印字するか否かの属性値を取得した結果を返す。
	 * @return 演算結果が０の場合に、演算結果を帳票内容へ印字するか否かの属性値を取得した結果。
	 */
	public boolean isZeroPricePrinting() {
		return ((mFormat == null) ? false : mFormat.isZeroPricePrinting());
	}

	/**
	 * idNumber 属性値を指定して項目の見つかった情報一覧を返す。
	 * @param idNumber idNumber 属性値。
	 * @return idNumber 属性値を指定して項目の見つかった項目オブジェクトの一覧。
	 */
	public List<FieldEntry> findFieldEntries(int idNumber) {
		// A field is added at most once even if several of its ids equal idNumber, because all
		// checks form one if/else chain.
		ArrayList<FieldEntry> results = new ArrayList<FieldEntry>();
		if (mFormat != null) {
			for (FormatItem formatItem : mFormat.getItems()) {
				FieldEntry field;
				field = ((formatItem instanceof FieldEntry) ?
						(FieldEntry)formatItem : null);
				if (field != null) {
					// The field's own id is checked first, so when it matches, a price or table
					// field is added here and its other ids are never examined.
					if (field.getFieldIdNumber() == idNumber) {
						// 帳票中に存在する項目番号の場合
						results.add(field);
					} else if (field instanceof PriceFieldEntry) {
						PriceFieldEntry priceField = (PriceFieldEntry)field;
						// Fields with NO_CALCULATION are skipped even when a result id equals
						// idNumber. Example: a price field with own id 5 and result field 2 id 9
						// is returned for findFieldEntries(9) only when it calculates.
						if (priceField.getCalculationType() !=
								PriceCalculationType.NO_CALCULATION) {
							// 演算可能な金額項目の場合のみ、演算結果が該当する場合
							if (priceField.getCalculationResultField1IdNumber() == idNumber) {
								results.add(field);
							} else if (priceField.getCalculationResultField2IdNumber() == idNumber) {
								results.add(field);
							} else if (priceField.getCalculationResultField3IdNumber() == idNumber) {
								results.add(field);
							} else if (priceField.getCalculationResultField4IdNumber() == idNumber) {
								results.add(field);
							}
						}
					} else if (field instanceof TableFieldEntry) {
						// 表項目の場合、入力設定が該当する場合
						if (field.isInputItem()) {
							TableFieldEntry inputTableField = (TableFieldEntry)field;
							if (inputTableField.getInputIdNumber() == idNumber) {
								results.add(field);
							}
						}
					}
				}
			}
		}
		return results;
	}

	/**
	 * 帳票中に存在する項目一覧を取得した結果を返す。
	 * @return 帳票中に存在する項目一覧を取得した結果。
	 */
	public List<FieldEntry> getFieldEntries() {
		ArrayList<FieldEntry> results = new ArrayList<FieldEntry>();
		if (mFormat != null) {
			for (FormatItem formatItem : mFormat.getItems()) {
				// Items that are not fields are dropped, and the rest keep the format's item
				// order.
				if (formatItem instanceof FieldEntry) {
					results.add((FieldEntry)formatItem);
				}
			}
		}
		return results;
	}

	/**
	 * 変数一覧を取得した結果を返す。
	 * @return 変数一覧を取得した結果。
	 */
	public List<FieldValue> getFieldValues() {
		ArrayList<FieldValue> results = new ArrayList<FieldValue>();
		if (mFormat != null) {
			for (FormatItem formatItem : mFormat.getItems()) {
				if (formatItem instanceof FieldValue) {
					results.add((FieldValue)formatItem);
				}
			}
		}
		return results;
	}

	/**
	 * 印刷する時刻情報を返す。
	 * @return 印刷する時刻情報。
	 */
	public Calendar getCurrentDateTime() {
		// Without a format, each call builds a new Calendar for the present moment, so two calls
		// can return different times.
		return (mFormat == null) ? Calendar.getInstance() : mFormat.getCurrentDateTime();
	}

	/**
	 * 印刷する時刻情報
	 * （＊＊＊経過時間関連項目の印字時間の計算に使用する）を返す。
	 * @return 印刷する時刻情報
	 * （＊＊＊経過時間関連項目の印字時間の計算に使用する）。
	 */
	public Calendar getRealTimeDateTime() {
		// Uses the same fallback as getCurrentDateTime when there is no format.
		return (mFormat == null) ? Calendar.getInstance() : mFormat.getRealTimeDateTime();
	}
}
