package com.cyredor.sdk.android.gs1;

/**
 * One GS1 element string: the application identifier, its name, and its data.
 */
public class GS1Data {
	private final String key;
	private final String label;
	private final Object value;

	public GS1Data(String key, String label, Object value) {
		this.key = key;
		this.label = label;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * The data as a String, or as a BigDecimal for identifiers whose last digit gives the decimal
	 * places (310n and the like).
	 */
	public Object getValue() {
		return value;
	}
}
