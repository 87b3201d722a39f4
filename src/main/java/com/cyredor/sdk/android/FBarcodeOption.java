/*
 * Decode settings read by FBarReaderLibrary.detect: the requested formats, GTIN-only checking for
 * the native reader, and whether the first and last images must agree.
 */
package com.cyredor.sdk.android;

import java.util.Arrays;
import java.util.List;

public class FBarcodeOption {
	private List<FBarcodeFormat> barcodeFormats;
	private boolean gtinOnly = false;
	private boolean consistency = true;
	public FBarcodeOption() {
		// By default every format is requested, in a fixed-size list, with consistency on and
		// gtinOnly off.
		barcodeFormats = Arrays.asList(FBarcodeFormat.values());
	}

	/**
	 * 生成一个配置
	 * @param barcodeFormats 条码类型
	 * @param gtinOnly 是否只允许识别GTIN
	 * @param consistency 是否在首尾两张图片均识别，并比较结果
	 */
	public FBarcodeOption(List<FBarcodeFormat> barcodeFormats, boolean gtinOnly, boolean consistency) {
		// The list is stored by reference, so later changes to the caller's list change which
		// formats detect uses.
		this.barcodeFormats = barcodeFormats;
		this.gtinOnly = gtinOnly;
		this.consistency = consistency;
	}
	
	/**
	 * 获取条码类型
	 */
	public List<FBarcodeFormat> getBarcodeFormats() {
		return barcodeFormats;
	}

	/**
	 * 获取是否在首尾两张图识别
	 */
	public boolean isConsistency() {
		return consistency;
	}

	/**
	 * 获取是否只允许识别GTIN
	 */
	public boolean isGtinOnly() {
		return gtinOnly;
	}

	public void setBarcodeFormats(List<FBarcodeFormat> barcodeFormats) {
		this.barcodeFormats = barcodeFormats;
	}

	public void setConsistency(boolean consistency) {
		this.consistency = consistency;
	}

	public void setGtinOnly(boolean gtinOnly) {
		this.gtinOnly = gtinOnly;
	}

}
