package com.cyredor.sdk.android.gs1;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Splits GS1 element strings ("01" + GTIN, "17" + date, "10" + lot ...) into their application
 * identifiers and data.
 */
public final class GS1DataTool {
	/** FNC1 as it stands in decoded text: ASCII 29, the group separator. */
	public static final char GS = (char) 29;

	/**
	 * GS1 application identifiers with the length of their data. A key ending in "n" stands for
	 * four-digit identifiers whose last digit is the number of decimal places.
	 */
	public enum AI {
		SSCC("00", 18, false),
		GTIN("01", 14, false),
		CONTENT("02", 14, false),
		BATCH_LOT("10", 20, true),
		PROD_DATE("11", 6, false),
		DUE_DATE("12", 6, false),
		PACK_DATE("13", 6, false),
		BEST_BEFORE("15", 6, false),
		SELL_BY("16", 6, false),
		EXPIRY("17", 6, false),
		VARIANT("20", 2, false),
		SERIAL("21", 20, true),
		CPV("22", 20, true),
		TPX("235", 28, true),
		ADDITIONAL_ID("240", 30, true),
		CUST_PART_NO("241", 30, true),
		MTO_VARIANT("242", 6, true),
		SECONDARY_SERIAL("250", 30, true),
		REF_TO_SOURCE("251", 30, true),
		GLN_EXTENSION("254", 20, true),
		VAR_COUNT("30", 8, true),
		NET_WEIGHT_KG("310n", 6, false),
		LENGTH_M("311n", 6, false),
		WIDTH_M("312n", 6, false),
		HEIGHT_M("313n", 6, false),
		AREA_M2("314n", 6, false),
		NET_VOLUME_L("315n", 6, false),
		NET_VOLUME_M3("316n", 6, false),
		NET_WEIGHT_LB("320n", 6, false),
		GROSS_WEIGHT_KG("330n", 6, false),
		COUNT("37", 8, true),
		AMOUNT("390n", 15, true),
		PRICE("392n", 15, true),
		ORDER_NUMBER("400", 30, true),
		GINC("401", 30, true),
		GSIN("402", 17, false),
		ROUTE("403", 30, true),
		SHIP_TO_LOC("410", 13, false),
		BILL_TO("411", 13, false),
		PURCHASE_FROM("412", 13, false),
		SHIP_FOR_LOC("413", 13, false),
		LOC_NO("414", 13, false),
		PAY_TO("415", 13, false),
		SHIP_TO_POST("420", 20, true),
		ORIGIN("422", 3, false),
		EXPIRY_TIME("7003", 10, false),
		PRICE_PER_UNIT("8005", 6, false),
		REF_NO("8020", 25, true),
		INTERNAL("90", 30, true),
		INTERNAL_91("91", 90, true),
		INTERNAL_92("92", 90, true),
		INTERNAL_93("93", 90, true),
		INTERNAL_94("94", 90, true),
		INTERNAL_95("95", 90, true),
		INTERNAL_96("96", 90, true),
		INTERNAL_97("97", 90, true),
		INTERNAL_98("98", 90, true),
		INTERNAL_99("99", 90, true);

		private final String key;
		private final int length;
		private final boolean variable;

		AI(String key, int length, boolean variable) {
			this.key = key;
			this.length = length;
			this.variable = variable;
		}

		public String getKey() {
			return key;
		}

		boolean hasDecimals() {
			return key.endsWith("n");
		}

		/** The identifier's length in the text: its key's length ("310n" stands for 4 digits). */
		int keyLength() {
			return key.length();
		}

		static AI find(String text, int at) {
			for (AI ai : values()) {
				int end = at + ai.keyLength();
				if (end > text.length()) continue;
				String digits = text.substring(at, end);
				if (ai.hasDecimals()) {
					if (digits.startsWith(ai.key.substring(0, 3)) && Character.isDigit(digits.charAt(3))) return ai;
				} else if (digits.equals(ai.key)) {
					return ai;
				}
			}
			return null;
		}
	}

	/** The elements of one GS1 text in the order they stand. */
	public static final class Elements {
		private final Map<AI, Object> elements;

		Elements(Map<AI, Object> elements) {
			this.elements = Collections.unmodifiableMap(elements);
		}

		public Map<AI, Object> getElementsByEnum() {
			return elements;
		}
	}

	private GS1DataTool() {
	}

	/**
	 * Drops a leading symbology identifier ("]C1", "]e0", "]d2", "]Q3" ...). Null gives "".
	 */
	public static String removeSymbology(String text) {
		if (text == null) return "";
		if (text.length() >= 3 && text.charAt(0) == ']') return text.substring(3);
		return text;
	}

	/**
	 * Parses element strings. Parsing stops at an identifier that is not in {@link AI}, since the
	 * length of its data is unknown; the elements before it are kept.
	 */
	public static Elements parse(String text) {
		Map<AI, Object> result = new LinkedHashMap<>();
		String s = removeSymbology(text);
		int i = 0;
		while (i < s.length()) {
			if (s.charAt(i) == GS) {
				i++;
				continue;
			}
			AI ai = AI.find(s, i);
			if (ai == null) break;
			int start = i + ai.keyLength();
			int end = Math.min(start + ai.length, s.length());
			if (ai.variable) {
				int gs = s.indexOf(GS, start);
				if (gs >= 0 && gs < end) end = gs;
			}
			String data = s.substring(start, end);
			result.put(ai, ai.hasDecimals() ? toDecimal(data, s.charAt(i + 3) - '0') : data);
			i = end;
		}
		return new Elements(result);
	}

	private static Object toDecimal(String digits, int decimals) {
		try {
			return new BigDecimal(new BigInteger(digits), decimals);
		} catch (NumberFormatException e) {
			return digits;
		}
	}
}
