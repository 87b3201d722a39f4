/*
 * Computes a field's value by applying, in order, each format entry listed under its field ID,
 * each entry replacing the running bytes or editing them. Prices are taxed, discounted or
 * formatted; table entries look up a row by registration number; date-times offset a calendar;
 * barcodes overlay fixed and input parts and handle check digits; copies splice in other fields'
 * values. Copies and table references build fresh FieldValue objects that carry the chain of
 * values already in progress, which lets a circular reference be detected. The class also scales
 * bitmaps for graphic and table fields and advances sequence numbers page by page.
 */
package jp.co.telrinia.smapri;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * フィールド値のモデル。フォーマットの中で同じフィールド ID を持つフィールドエントリーを順に適用して
 * 値を作ります（テキストは値全体を置き換え、バーコードは固定部と入力部を位置に重ね、コピーは他の
 * フィールドの値の一部を写します）。
 */
public class FieldValue extends PrintItem {

	private static final long serialVersionUID = -6290715392870216531L;

	/** 値を作っている途中のフィールド値（コピーの循環参照を検出します） */
	private final List<FieldValue> mTranslated;

	FieldValue(FormatFieldValueFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
		super(fileData, formatFinder, projectFinder);
		// Values made from the format file start with no chain; build then begins one holding just
		// this value.
		mTranslated = null;
	}

	FieldValue(int fieldIdNumber, FormatItemFinder formatFinder, ProjectItemFinder projectFinder,
			List<FieldValue> translatedStrings) {
		super(new FormatFieldValueFileData(fieldIdNumber), formatFinder, projectFinder);
		// Values made for copies and table references receive the caller's chain, which must not
		// already hold fieldIdNumber or build throws.
		mTranslated = translatedStrings;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public int getFieldIdNumber() {
		return ((FormatFieldValueFileData) getFileData()).getIdNumber();
	}

	/** フィールド値のバイト列。値を作るエントリーがない、または値が設定されていない場合は null。 */
	public byte[] getFieldValueBytes() throws FieldValueException {
		// print false keeps prices as plain numbers rather than formatted text.
		return build(null, false);
	}

	public String getFieldValueString() throws FieldValueException {
		return toString(getFieldValueBytes());
	}

	/** 印字値（金額は通貨記号と区切りを付けた表記）のバイト列。値がない場合は未設定の例外。 */
	public byte[] getPrintValueBytes() throws FieldValueException {
		// Same build as getFieldValueBytes except that prices get prefix, grouping, decimal
		// separator and suffix.
		byte[] bytes = build(null, true);
		if (bytes == null) {
			throw new FieldValueException(ExceptionMessages.getFieldValueNotSetString());
		}
		return bytes;
	}

	public String getPrintValueString() throws FieldValueException {
		return toString(getPrintValueBytes());
	}

	/**
	 * 指定したエントリーより前のエントリーだけで作った値を取得します。値がない場合は空文字列。
	 */
	public String getPreviousFieldValueString(FieldEntry entry) throws FieldValueException {
		// build stops at this very entry object, so only the entries before it apply; if entry is
		// not listed for this field, all of them apply.
		String value = toString(build(entry, false));
		return (value == null) ? "" : value;
	}

	/** 同じフィールド ID のエントリーに連番フィールドがあるかどうか。 */
	public boolean isReferToSequenceFieldEntry() {
		for (FieldEntry entry : getFormatFinder().findFieldEntries(getFieldIdNumber())) {
			if (entry instanceof SequenceFieldEntry) {
				return true;
			}
		}
		return false;
	}

	/** 同じフィールド ID のエントリーにリアルタイム印字の日付・時刻があるかどうか。 */
	public boolean isReferToRealTimeDateTimeFieldEntry() {
		for (FieldEntry entry : getFormatFinder().findFieldEntries(getFieldIdNumber())) {
			if (entry instanceof DateTimeFieldEntry
					&& ((FormatDateTimeFieldEntryFileData) entry.getFileData()).isRealTimePrinting()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 印字コマンドを取得します。
	 * 
	 * @param page ページ（1 から。0 はページ分割なし）
	 */
	public byte[] getPrintCommand(int page) throws FieldValueException {
		// The base value prints its print-value bytes and ignores page; BinaryFieldValue overrides
		// this to use it.
		return getPrintValueBytes();
	}

	public byte[] getPrintCommand(int page, boolean first, boolean last, int mode, Context context)
			throws FieldValueException {
		// Drops the extra arguments and delegates, so overriding the one-argument form changes
		// both.
		return getPrintCommand(page);
	}

	/**
	 * ページごとに連番を進めた値を返します。連番の位置は seqFileData の開始位置と長さ（ない場合は値全体）、
	 * 増分と範囲は参照する連番フィールドから取ります。変わらない場合は同じ配列を返します。
	 */
	byte[] processSequence(byte[] source, FormatSequenceFieldValueFileData seqFileData, int copyNumber)
			throws FieldValueException {
		// Without sequence value data the sequence entry is looked up under this field's own ID,
		// and the whole value is the number.
		int sequenceId = (seqFileData == null) ? getFieldIdNumber() : seqFileData.getIdNumber();
		SequenceFieldEntry sequence = null;
		// If several sequence entries share the ID, the last one wins.
		for (FieldEntry entry : getFormatFinder().findFieldEntries(sequenceId)) {
			if (entry instanceof SequenceFieldEntry) {
				sequence = (SequenceFieldEntry) entry;
			}
		}
		// Page 1, and 0 when there is no page split, print the value as it is.
		if (sequence == null || copyNumber <= 1 || source == null) {
			return source;
		}
		FormatSequenceFieldEntryFileData data = (FormatSequenceFieldEntryFileData) sequence.getFileData();
		// Positions in the file data are 1-based: start position 3 becomes index 2, and 0 or less
		// becomes 0.
		int start = (seqFileData == null) ? 0 : Math.max(0, seqFileData.getStartPosition() - 1);
		// A length of 0 or less means through the end; any length is clipped to the bytes
		// remaining after start.
		int length = (seqFileData == null || seqFileData.getLength() <= 0) ? source.length - start
				: Math.min(seqFileData.getLength(), source.length - start);
		if (length <= 0) {
			return source;
		}
		// Uses the platform charset and trims surrounding whitespace, so "  42" parses as 42.
		String digits = new String(source, start, length).trim();
		long number;
		try {
			number = Long.parseLong(digits);
		} catch (NumberFormatException e) {
			throw new FieldValueException(ExceptionMessages.getCharacterCheckNumericString(), e);
		}
		// Step is the increment times the whole groups of copies passed, e.g. increment 2, 3
		// copies per number and page 7 give 2 * ((7 - 1) / 3) = 4; an increment or copy count
		// below 1 counts as 1.
		long step = (long) Math.max(1, data.getAdditionalValue()) * ((copyNumber - 1) / Math.max(1, data.getNumberOfCopies()));
		// Pages still inside the first group of copies leave the value unchanged.
		if (step == 0) {
			return source;
		}
		boolean subtract = SequenceDirectionType.valueOfFileData(data.getDirection()) == SequenceDirectionType.SUBTRACTION;
		number += subtract ? -step : step;
		long min = data.getMinValue();
		long max = data.getMaxValue();
		// Wrapping applies only when max exceeds min, e.g. min 1 and max 999 turn 998 + 4 = 1002
		// into 1 + floorMod(1001, 999) = 3.
		if (max > min) {
			// The number wraps round within the range.
			number = min + Math.floorMod(number - min, max - min + 1);
		}
		String text = Long.toString(number);
		// Zero-pads to the field length; a longer number keeps only its last digits, e.g. length 3
		// and 1234 give 234.
		while (text.length() < length) {
			text = "0" + text;
		}
		// Works on a copy, so the caller's array keeps its old number.
		byte[] result = source.clone();
		byte[] textBytes = text.substring(text.length() - length).getBytes();
		System.arraycopy(textBytes, 0, result, start, length);
		return result;
	}

	/**
	 * テーブルフィールドの登録番号に対応する行の値を取得します。
	 * 
	 * @param graphic true の場合はグラフィックファイル名、false の場合は文字列値
	 */
	String getFieldValue(TableFieldEntry entry, boolean graphic) throws FieldValueException, UnsupportedEncodingException {
		// With no registration number yet, the result is null rather than an exception.
		String registrationNumber = getRegistrationNumber(entry, null);
		if (registrationNumber == null) {
			return null;
		}
		try {
			return graphic ? entry.getTableGraphicFileName(registrationNumber)
					: entry.getTableTextValue(registrationNumber);
		} catch (IOException e) {
			throw new FieldValueException(e.getMessage(), e);
		} catch (InvalidXMLDocumentException e) {
			throw new FieldValueException(e.getMessage(), e);
		}
	}

	/** テーブル行のグラフィックファイルのビットマップ。このフィールドのエントリーでない場合は null。 */
	Bitmap getFieldBitmap(TableFieldEntry entry) throws FieldValueException, UnsupportedEncodingException {
		// Entries of other field IDs give null, so callers can offer any table entry.
		if (entry.getFieldIdNumber() != getFieldIdNumber()) {
			return null;
		}
		String fileName = getFieldValue(entry, true);
		if (fileName == null || fileName.length() <= 0) {
			return null;
		}
		return decodeBitmap(readProjectFile(fileName));
	}

	/** グラフィックフィールドに設定されたグラフィック（ないときはファイル名の値、既定のグラフィック）のビットマップ。 */
	Bitmap getFieldBitmap(GraphicFieldEntry entry) throws FieldValueException, UnsupportedEncodingException {
		if (entry.getFieldIdNumber() != getFieldIdNumber()) {
			return null;
		}
		byte[] data = entry.getGraphic();
		if (data == null && entry.getValue() != null) {
			data = readProjectFile(entry.getValue());
		}
		// A graphic file that turns out empty also falls back to the default graphic.
		if (data == null || data.length <= 0) {
			data = entry.getDefaultGraphic();
		}
		// An empty default graphic means there is nothing to print.
		if (data.length <= 0) {
			return null;
		}
		return decodeBitmap(data);
	}

	/** テーブル行のグラフィックはそのまま印字します。 */
	Bitmap getPrintBitmap(TableFieldEntry entry, Bitmap bitmap) {
		return bitmap;
	}

	/**
	 * 固定サイズではフィールドの大きさに（縦横比固定の場合は比を保って配置を揃え）、可変サイズでは
	 * 倍率を掛けて最大の大きさまでに拡大・縮小します。
	 */
	Bitmap getPrintBitmap(GraphicFieldEntry entry, Bitmap bitmap) {
		int width;
		int height;
		int offsetX = 0;
		int offsetY = 0;
		int areaWidth;
		int areaHeight;
		// FIXED always gives a bitmap the size of the field's area, at least 1 x 1.
		if (entry.getSizeType() == GraphicSizeType.FIXED) {
			areaWidth = Math.max(1, entry.getWidth());
			areaHeight = Math.max(1, entry.getHeight());
			width = areaWidth;
			height = areaHeight;
			FormatGraphicFieldEntryFileData data = (FormatGraphicFieldEntryFileData) entry.getFileData();
			if (data.getLockAspectRatio()) {
				// The tighter ratio wins, e.g. 200 x 100 into a 100 x 100 area gives scale 0.5 and
				// 100 x 50, and centred vertical alignment makes offsetY 50 / 2 = 25.
				double scale = Math.min((double) areaWidth / bitmap.getWidth(), (double) areaHeight / bitmap.getHeight());
				width = Math.max(1, (int) (bitmap.getWidth() * scale));
				height = Math.max(1, (int) (bitmap.getHeight() * scale));
				offsetX = align(HorizontalAlignmentType.valueOfFileData(data.getHorizontalAlignment()).ordinal(), areaWidth - width);
				offsetY = align(VerticalAlignmentType.valueOfFileData(data.getVerticalAlignment()).ordinal(), areaHeight - height);
			}
		} else {
			// A NaN scale factor counts as 1; sizes are at least 1 pixel, then capped by any
			// positive maximum.
			float h = entry.getHorizontalScaleFactor();
			float v = entry.getVerticalScaleFactor();
			width = Math.max(1, (int) (bitmap.getWidth() * (Float.isNaN(h) ? 1f : h)));
			height = Math.max(1, (int) (bitmap.getHeight() * (Float.isNaN(v) ? 1f : v)));
			if (entry.getMaxWidth() > 0) {
				width = Math.min(width, entry.getMaxWidth());
			}
			if (entry.getMaxHeight() > 0) {
				height = Math.min(height, entry.getMaxHeight());
			}
			areaWidth = width;
			areaHeight = height;
		}
		// Parts of the area not drawn below stay white from the Bitmap constructor, such as the
		// margins left by aspect-ratio fitting.
		Bitmap result = new Bitmap(areaWidth, areaHeight);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Nearest-neighbour sampling with truncation: each target pixel takes the source
				// pixel at the proportional position, so doubling the size repeats each source
				// pixel twice in each direction.
				int color = bitmap.getPixel(x * bitmap.getWidth() / width, y * bitmap.getHeight() / height);
				result.setPixel(x + offsetX, y + offsetY, color);
			}
		}
		return result;
	}

	/**
	 * The returned offset splits the free space, e.g. space 50 gives 0, 25 or 50.
	 */
	private static int align(int ordinal, int space) {
		// ordinal 0 is the start, 1 the centre, 2 the end of each alignment type.
		return (ordinal == 1) ? space / 2 : (ordinal == 2) ? space : 0;
	}

	private static Bitmap decodeBitmap(byte[] data) throws FieldValueException {
		try {
			return Bitmap.decode(data);
		} catch (IOException e) {
			throw new FieldValueException(e.getMessage(), e);
		}
	}

	private byte[] readProjectFile(String fileName) throws FieldValueException {
		// Relative names resolve against the project directory; absolute names are used as they
		// are.
		File file = new File(fileName);
		if (!file.isAbsolute()) {
			file = new File(getProjectFinder().getDirectoryPath(), fileName);
		}
		try (FileInputStream in = new FileInputStream(file)) {
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			// Loops because a single read may return fewer bytes than asked for.
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return data;
		} catch (IOException e) {
			throw new FieldValueException(String.format(ExceptionMessages.getFileNotFoundString(), file.getPath()), e);
		}
	}

	private String toString(byte[] bytes) throws FieldValueException {
		if (bytes == null) {
			return null;
		}
		try {
			// An unsupported encoding becomes a FieldValueException, so callers handle one checked
			// type.
			return getString(bytes);
		} catch (UnsupportedEncodingException e) {
			throw new FieldValueException(e.getMessage(), e);
		}
	}

	private byte[] toBytes(String value) throws FieldValueException {
		if (value == null) {
			return null;
		}
		try {
			return getBytes(value, true);
		} catch (UnsupportedEncodingException e) {
			throw new FieldValueException(e.getMessage(), e);
		}
	}

	/**
	 * 同じフィールド ID のエントリーを順に適用して値を作ります。stopAt の手前で止めます。
	 */
	private byte[] build(FieldEntry stopAt, boolean print) throws FieldValueException {
		int id = getFieldIdNumber();
		List<FieldValue> chain = new ArrayList<FieldValue>();
		// Any ID already in the chain means this field is being built inside its own construction.
		if (mTranslated != null) {
			for (FieldValue value : mTranslated) {
				if (value.getFieldIdNumber() == id) {
					throw new FieldValueException(ExceptionMessages.getFieldValueCircularReferenceString());
				}
			}
			chain.addAll(mTranslated);
		}
		// This value joins the chain so that the sources it creates can detect a loop back to it.
		chain.add(this);
		byte[] current = null;
		for (FieldEntry entry : getFormatFinder().findFieldEntries(id)) {
			// Identity comparison: stopping needs the very entry object from the finder's list.
			if (entry == stopAt) {
				break;
			}
			current = apply(entry, current, print, chain);
		}
		return current;
	}

	/**
	 * Returns the new running value; price, date-time, graphic and binary entries discard current,
	 * while barcode and table lookups without a registration number keep or extend it.
	 */
	private byte[] apply(FieldEntry entry, byte[] current, boolean print, List<FieldValue> chain)
			throws FieldValueException {
		int id = getFieldIdNumber();
		if (entry instanceof PriceFieldEntry) {
			// The finder can list a price entry under a calculation-result field's ID; priceValue
			// works out which result is wanted.
			return priceValue((PriceFieldEntry) entry, print);
		}
		if (entry instanceof TableFieldEntry) {
			TableFieldEntry table = (TableFieldEntry) entry;
			if (table.getFieldIdNumber() != id) {
				// 入力設定の ID の場合は登録番号そのもの
				return toBytes(table.getValue());
			}
			String registrationNumber = getRegistrationNumber(table, chain);
			// Without a registration number the value built so far stays.
			if (registrationNumber == null) {
				return current;
			}
			try {
				return toBytes(table.getTableTextValue(registrationNumber));
			} catch (IOException e) {
				throw new FieldValueException(e.getMessage(), e);
			} catch (InvalidXMLDocumentException e) {
				throw new FieldValueException(e.getMessage(), e);
			}
		}
		if (entry instanceof DateTimeFieldEntry) {
			return toBytes(dateTimeValue((DateTimeFieldEntry) entry));
		}
		if (entry instanceof BarcodeFieldEntry) {
			return barcodeValue((BarcodeFieldEntry) entry, current, chain);
		}
		if (entry instanceof BinaryFieldEntry) {
			BinaryFieldEntry binary = (BinaryFieldEntry) entry;
			return applyCopies(binary.getFixedValue(), binary.getCopyFields(), chain);
		}
		if (entry instanceof GraphicFieldEntry) {
			GraphicFieldEntry graphic = (GraphicFieldEntry) entry;
			return (graphic.getGraphic() != null) ? graphic.getGraphic() : toBytes(graphic.getValue());
		}
		// Any other entry, and text or sequence entries without copies, replace the value with
		// their own, or keep it when their own value is null.
		byte[] value = toBytes(entry.getValue());
		List<FormatCopyFieldFileData> copies = null;
		if (entry instanceof TextFieldEntry) {
			copies = ((FormatTextFieldEntryFileData) entry.getFileData()).getCopyFields();
		} else if (entry instanceof SequenceFieldEntry) {
			copies = ((FormatSequenceFieldEntryFileData) entry.getFileData()).getCopyFields();
		}
		if (copies != null && !copies.isEmpty()) {
			return applyCopies(value, copies, chain);
		}
		return (value == null) ? current : value;
	}

	private byte[] applyCopies(byte[] value, List<FormatCopyFieldFileData> copies, List<FieldValue> chain)
			throws FieldValueException {
		byte[] result = value;
		for (FormatCopyFieldFileData copy : copies) {
			// Each source is a fresh FieldValue carrying the chain, so its own build checks for a
			// loop back to any field in progress.
			FieldValue source = new FieldValue(copy.getCopyFieldIdNumber(), getFormatFinder(), getProjectFinder(), chain);
			byte[] sourceBytes = source.getFieldValueBytes();
			// A source without a value, or a copy length of 0 or less, is skipped and leaves the
			// result as it was.
			if (sourceBytes == null || copy.getLength() <= 0) {
				continue;
			}
			// Both start positions are 1-based, e.g. source position 3 and destination 1 reach
			// copyBytes as indexes 2 and 0.
			result = copyBytes(sourceBytes, Math.max(0, copy.getSourceStartPosition() - 1), result,
					Math.max(0, copy.getDestinationStartPosition() - 1), copy.getLength(),
					FillingType.valueOfFileData(copy.getFilling()));
		}
		return result;
	}

	private String getRegistrationNumber(TableFieldEntry entry, List<FieldValue> chain) throws FieldValueException {
		// Input items and preset items hold the registration number directly in their value.
		if (entry.isInputItem() || entry.isSetPresetDataItem()) {
			return entry.getValue();
		}
		// 参照するフィールドの値が登録番号
		int reference = ((FormatTableFieldEntryFileData) entry.getFileData()).getReferenceFieldIdNumber();
		// Coming from getFieldValue there is no chain yet, so one is started with this value to
		// guard the reference lookup too.
		List<FieldValue> translated = (chain == null) ? new ArrayList<FieldValue>() : chain;
		if (chain == null) {
			translated.add(this);
		}
		return new FieldValue(reference, getFormatFinder(), getProjectFinder(), translated).getFieldValueString();
	}

	private byte[] barcodeValue(BarcodeFieldEntry entry, byte[] current, List<FieldValue> chain)
			throws FieldValueException {
		FormatBarcodeFieldEntryFileData data = (FormatBarcodeFieldEntryFileData) entry.getFileData();
		// Barcode parts are laid over the value built by earlier entries, or over empty bytes if
		// there is none.
		byte[] result = (current == null) ? new byte[0] : current;
		if (data.getFixedLength() > 0) {
			// The fixed part goes first at its 1-based position, then the input part, then the
			// copy fields, each applied over the result of the one before.
			result = copyBytes(toBytes(data.getFixedValue()), 0, result, Math.max(0, data.getFixedStartPosition() - 1),
					data.getFixedLength(), FillingType.valueOfFileData(data.getFixedFilling()));
		}
		if (data.getInputLength() > 0) {
			String value = entry.getValue();
			// With an input part configured but no input yet, the earlier value is returned
			// without the fixed part.
			if (value == null) {
				return current;
			}
			result = copyBytes(toBytes(value), 0, result, Math.max(0, data.getInputStartPosition() - 1),
					data.getInputLength(), FillingType.valueOfFileData(data.getInputFilling()));
		}
		result = applyCopies(result, data.getCopyFields(), chain);
		BarcodeType type = entry.getBarcodeType();
		CheckDigitBehaviorType behavior = entry.getCheckDigitBehavior();
		// Check digits are handled only for modulus-10 types whose behaviour is not NO_ACTION.
		if (!type.hasModulus10CheckDigit() || behavior == CheckDigitBehaviorType.NO_ACTION) {
			return result;
		}
		// Leading and trailing whitespace is trimmed so it is not read as digits.
		String digits = new String(result).trim();
		if (behavior == CheckDigitBehaviorType.GENERATION) {
			return (digits + checkDigit(digits)).getBytes();
		}
		// Any behaviour other than GENERATION verifies: the last digit must equal the digit
		// computed from the rest, and fewer than 2 digits always fail.
		if (digits.length() < 2 || checkDigit(digits.substring(0, digits.length() - 1)) != digits.charAt(digits.length() - 1)) {
			throw new BarcodeCheckDigitException();
		}
		return result;
	}

	/** モジュラス 10、ウェイト 3・1 のチェックデジット。 */
	private static char checkDigit(String digits) throws BarcodeCheckDigitException {
		int sum = 0;
		for (int i = 0; i < digits.length(); i++) {
			// Weights start at the rightmost digit with 3, then 1, 3 and so on, e.g. 1234567 sums
			// 7*3 + 6 + 5*3 + 4 + 3*3 + 2 + 1*3 = 60, giving check digit 0.
			char ch = digits.charAt(digits.length() - 1 - i);
			if (ch < '0' || '9' < ch) {
				throw new BarcodeCheckDigitException();
			}
			sum += (ch - '0') * ((i % 2 == 0) ? 3 : 1);
		}
		// The final % 10 turns a remainder of 0 into digit 0 rather than 10.
		return (char) ('0' + (10 - sum % 10) % 10);
	}

	private String dateTimeValue(DateTimeFieldEntry entry) throws FieldValueException {
		FormatDateTimeFieldEntryFileData data = (FormatDateTimeFieldEntryFileData) entry.getFileData();
		// Alternative text, when enabled and chosen, replaces the date entirely.
		if (entry.isAlternativeTextEnabled() && entry.getAlternativeTextPrinting()) {
			return entry.getAlternativeText();
		}
		FormatItemFinder finder = getFormatFinder();
		// Cloned so the offset added below leaves the finder's calendar unchanged.
		Calendar calendar = (Calendar) (data.isRealTimePrinting() ? finder.getRealTimeDateTime()
				: finder.getCurrentDateTime()).clone();
		String additional = entry.getValue();
		// An empty value falls back to the default; when both are empty the date is not moved.
		if (additional == null || additional.length() <= 0) {
			additional = entry.getDefaultValue();
		}
		if (additional != null && additional.length() > 0) {
			int amount;
			try {
				// e.g. "3" with unit DAY moves the date three days later, and "-1" with MONTH one
				// month earlier.
				amount = Integer.parseInt(additional);
			} catch (NumberFormatException e) {
				throw new FieldValueException(ExceptionMessages.getCharacterCheckNumericString(), e);
			}
			switch (entry.getAdditionalValueUnitType()) {
			case YEAR: calendar.add(Calendar.YEAR, amount); break;
			case MONTH: calendar.add(Calendar.MONTH, amount); break;
			case DAY: calendar.add(Calendar.DAY_OF_MONTH, amount); break;
			case HOUR: calendar.add(Calendar.HOUR_OF_DAY, amount); break;
			// Other units leave the date where it is.
			default: break;
			}
		}
		String pattern = data.getFormat();
		if (pattern == null || pattern.length() <= 0) {
			pattern = "yyyy/MM/dd";
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			// Formats in the calendar's own time zone rather than the device default.
			format.setTimeZone(calendar.getTimeZone());
			return format.format(calendar.getTime());
		} catch (IllegalArgumentException e) {
			throw new FieldValueException(e.getMessage(), e);
		}
	}

	private byte[] priceValue(PriceFieldEntry entry, boolean print) throws FieldValueException {
		FormatPriceFieldEntryFileData data = (FormatPriceFieldEntryFileData) entry.getFileData();
		String value = entry.getValue();
		if (value == null || value.length() <= 0) {
			// An empty price gives empty bytes when the format allows no price; otherwise null,
			// which getPrintValueBytes turns into the not-set error.
			return getFormatFinder().isAllowNoPrice() ? new byte[0] : null;
		}
		BigDecimal price;
		try {
			// A comma decimal separator is accepted, so "12,5" parses as 12.5.
			price = new BigDecimal(value.replace(',', '.'));
		} catch (NumberFormatException e) {
			throw new FieldValueException(ExceptionMessages.getNotNumericalValueString(), e);
		}
		int id = getFieldIdNumber();
		if (entry.getFieldIdNumber() != id) {
			// 演算結果のフィールド: 1 と 2 は税・割引率、3 と 4 は第二税率で、奇数は演算後の金額、偶数は差額
			boolean second = (id == entry.getCalculationResultField3IdNumber() || id == entry.getCalculationResultField4IdNumber());
			BigDecimal rate = second ? getFormatFinder().getTax2() : getFormatFinder().getTaxDiscountPercent();
			// A missing rate is treated as 0.
			BigDecimal calculated = calculate(entry, price, (rate == null) ? BigDecimal.ZERO : rate);
			boolean difference = (id == entry.getCalculationResultField2IdNumber() || id == entry.getCalculationResultField4IdNumber());
			// e.g. 1000 at 10 percent with tax included prints 1100 in result field 1 and 100 in
			// result field 2.
			price = difference ? calculated.subtract(price).abs() : calculated;
		}
		if (!print) {
			// toPlainString avoids the exponent form that stripTrailingZeros in calculate can
			// leave, such as 1.1E+3.
			return toBytes(price.toPlainString());
		}
		// A zero price prints as nothing unless zero-price printing is on.
		if (price.signum() == 0 && !getFormatFinder().isZeroPricePrinting()) {
			return new byte[0];
		}
		// Extra decimals are truncated, not rounded: 12.345 with 2 places gives 12.34.
		BigDecimal scaled = price.setScale(Math.max(0, data.getDecimalPlaces()), RoundingMode.DOWN);
		String plain = scaled.abs().toPlainString();
		int dot = plain.indexOf('.');
		String integer = (dot < 0) ? plain : plain.substring(0, dot);
		String fraction = (dot < 0) ? "" : plain.substring(dot + 1);
		if (data.getDigitGroupingSeparatorAddition()) {
			StringBuilder grouped = new StringBuilder();
			for (int i = 0; i < integer.length(); i++) {
				// A separator goes before each group of three digits counted from the right, e.g.
				// 1234567 becomes 1,234,567 with a comma.
				if (i > 0 && (integer.length() - i) % 3 == 0) {
					grouped.append(data.getGroupSeparator());
				}
				grouped.append(integer.charAt(i));
			}
			integer = grouped.toString();
		}
		// The minus sign comes before the digits, so prefix and suffix enclose it: -1234 with
		// prefix P gives P-1,234.
		String text = (scaled.signum() < 0 ? "-" : "") + integer
				+ (fraction.length() > 0 ? data.getDecimalSeparator() + fraction : "");
		return toBytes(entry.getPrefix() + text + entry.getSuffix());
	}

	private static BigDecimal calculate(PriceFieldEntry entry, BigDecimal price, BigDecimal rate) {
		BigDecimal hundred = BigDecimal.valueOf(100);
		BigDecimal result;
		switch (entry.getCalculationType()) {
		case TAX_INCLUDED:
		case TAX_INCLUDED_DECIMAL:
			// Exact division is fine here because dividing by 100 always ends.
			result = price.multiply(hundred.add(rate)).divide(hundred);
			break;
		case TAX_EXCLUDED:
			// Dividing by 100 plus the rate may not end, so it is rounded to 10 places first.
			result = price.multiply(hundred).divide(hundred.add(rate), 10, RoundingMode.HALF_UP);
			break;
		case DISCOUNT_PERCENT:
			result = price.multiply(hundred.subtract(rate)).divide(hundred);
			break;
		default:
			// Other calculation types return the price with no rounding.
			return price;
		}
		int scale;
		switch (RoundingPlaceType.valueOfFileData(((FormatPriceFieldEntryFileData) entry.getFileData()).getRoundingPlace())) {
		// A negative scale rounds to whole tens, e.g. 1234 truncates to 1230.
		case TENS_PLACE: scale = -1; break;
		case ONE_PLACE_OF_DECIMALS: scale = 1; break;
		case TWO_PLACES_OF_DECIMALS: scale = 2; break;
		case THREE_PLACES_OF_DECIMALS: scale = 3; break;
		default: scale = 0; break;
		}
		switch (entry.getRoundingMethod()) {
		case ROUND_UP: return result.setScale(scale, RoundingMode.UP).stripTrailingZeros();
		case ROUNDED_NEAREST: return result.setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros();
		case ROUND_UP_FIRST_DECIMAL_PLACE:
			// Truncates one place past the rounding place, then rounds up, so 100.04 at scale 0
			// becomes 100.0 and then 100, while 100.1 becomes 101.
			return result.setScale(scale + 1, RoundingMode.DOWN).setScale(scale, RoundingMode.UP).stripTrailingZeros();
		// Any other method truncates toward zero.
		default: return result.setScale(scale, RoundingMode.DOWN).stripTrailingZeros();
		}
	}
}
