/*
 * Holds one decoded barcode: its format, raw text, bounding box and GS1, stacked and composite
 * flags. An empty result from the no-arg constructor has "" as raw text and a null format and box,
 * so callers test for emptiness with getBarcodeRawStr().isBlank(). The cleaned text and the parsed
 * GS1 elements are derived from the raw text when their getters are called.
 */
package com.cyredor.sdk.android;

import android.graphics.Rect;

import com.cyredor.sdk.android.gs1.GS1Data;
import com.cyredor.sdk.android.gs1.GS1DataTool;

import java.util.ArrayList;
import java.util.List;

public class FBarResult {
	/**
	 * toResult treats either of these at the start of the raw text as the GS1 marker: the FNC1
	 * character (ASCII 29, group separator) or the "]C1" symbology identifier.
	 */
	public static final char   FNC1 = (char) 29;
	public static final String FNC1_STR = "]C1";

	/**
	 * getBarcodeStr overwrites this field whenever the raw text is non-null, so a value from
	 * setBarcodeStr is only returned while the raw text is null.
	 */
	private String barcodeStr = "";
	private String barcodeRawStr = "";
	private FBarcodeFormat barcodeFormat;
	private Rect boundingBox;
	private boolean gs1 = false;
	private boolean stacked = false;
	private boolean composite = false;
	/**
	 * Filled at most once by getGs1Datas and then returned as the same mutable list.
	 */
	private List<GS1Data> gs1Datas = new ArrayList<>();

	public FBarResult() {
	}

	/**
	 * gs1 starts false here; decoders set it afterwards with setGs1.
	 */
	public FBarResult(FBarcodeFormat barcodeFormat, String barcodeRawStr, Rect boundingBox, boolean composite,
			boolean stacked) {
		this.barcodeFormat = barcodeFormat;
		this.barcodeRawStr = barcodeRawStr;
		this.boundingBox = boundingBox;
		this.composite = composite;
		this.stacked = stacked;
	}
	/**
	 * 获取一个空的结果对象
	 */
	public static FBarResult empty() {
		return new FBarResult();
	}

	/**
	 * 获取条码格式
	 */
	public FBarcodeFormat getBarcodeFormat() {
		return barcodeFormat;
	}

	/**
	 * 获取条码原始文本
	 */
	public String getBarcodeRawStr() {
		return barcodeRawStr;
	}

	/**
	 * 获取条码清洗后的文本
	 */
	public String getBarcodeStr() {
		if (barcodeRawStr != null) {
			// After removeSymbology, every parenthesis and FNC1 character is deleted, e.g.
			// "(01)09501101530003" becomes "0109501101530003".
			barcodeStr = GS1DataTool.removeSymbology(barcodeRawStr).replaceAll("\\(", "").replaceAll("\\)", "").replaceAll(String.valueOf(FNC1),"");
		}
		return barcodeStr;
	}

	/**
	 * 获取条码在图片上的位置
	 */
	public Rect getBoundingBox() {
		return boundingBox;
	}

	/**
	 * 获取GS1解析数据
	 */
	public List<GS1Data> getGs1Datas() {
		// Parses only GS1 results with non-blank raw text, and only while the cache is empty;
		// later changes to the raw text are not reflected once the list has entries.
		if (gs1Datas.isEmpty() && gs1 && !barcodeRawStr.isBlank()) {
			GS1DataTool.parse(barcodeRawStr.replaceAll("\\(", "").replaceAll("\\)", "")).getElementsByEnum().forEach((ai, o) ->{
				gs1Datas.add(new GS1Data(ai.getKey(), ai.name(), o));
			});
		}
		return gs1Datas;
	}

	public boolean isComposite() {
		return composite;
	}

	/**
	 * 获取是否是GS1条码
	 */
	public boolean isGs1() {
		return gs1;
	}

	public boolean isStacked() {
		return stacked;
	}

	public void setBarcodeFormat(FBarcodeFormat barcodeFormat) {
		this.barcodeFormat = barcodeFormat;
	}

	public void setBarcodeRawStr(String barcodeRawStr) {
		this.barcodeRawStr = barcodeRawStr;
	}

	public void setBarcodeStr(String barcodeStr) {
		this.barcodeStr = barcodeStr;
	}

	public void setBoundingBox(Rect boundingBox) {
		this.boundingBox = boundingBox;
	}

	public void setComposite(boolean composite) {
		this.composite = composite;
	}

	public void setGs1(boolean gs1) {
		this.gs1 = gs1;
	}

	public void setStacked(boolean stacked) {
		this.stacked = stacked;
	}

}
