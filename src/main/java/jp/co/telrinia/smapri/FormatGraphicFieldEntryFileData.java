/*
 * Reads a graphic field entry from an XML document through SAX callbacks. The root element
 * supplies the binarization method, and a fixedSizeGraphic or variableSizeGraphic child of that
 * root supplies the size, alignment, scaling, name and default image. startElement dispatches by
 * nesting depth: it loads root attributes at depth one, and at depth two it loads the child's
 * attributes and starts collecting the child's text. endElement, at the same depth and before
 * passing on to the base class, takes that text and decodes it from hex into the default graphic
 * bytes. Both child kinds share the name and default graphic fields, so when both appear the later
 * one wins for those.
 */
package jp.co.telrinia.smapri;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * イメージフィールドファイルデータクラス。<br>
 */
final class FormatGraphicFieldEntryFileData extends FormatFieldEntryFileData {

	// Serializableに渡すためのID
	private static final long serialVersionUID = -1345580096792241766L;

	/** ルートエレメント名。 */
	public static final String ELEMENT_NAME_ROOT = "graphicFieldEntry";

	/** 子エレメント名：固定サイズグラフィック項目。 */
	private static final String ELEMENT_NAME_FIXED_SIZE_GRAPHIC = "fixedSizeGraphic";

	/** 子エレメント名：可変サイズグラフィック項目。 */
	private static final String ELEMENT_NAME_VARIABLE_SIZE_GRAPHIC = "variableSizeGraphic";

	/**
	 * Fields are filled from root and child attributes: numbers start at 0, scale factors at NaN
	 * and strings empty, and each keeps that value when its attribute is missing or does not
	 * parse.
	 */
	private String mBinarizationMethod = "";
	private int mWidth = 0;
	private int mHeight = 0;
	private boolean mLockAspectRatio = false;
	private String mHorizontalAlignment = "";
	private String mVerticalAlignment = "";
	private float mHorizontalScaleFactor = Float.NaN;
	private float mVerticalScaleFactor = Float.NaN;
	private String mName = "";
	/**
	 * Left at Java's default of 0 and set only by a variableSizeGraphic child.
	 */
	private int mMaxWidth; 
	private int mMaxHeight; 
	/**
	 * Starts as an empty array and is replaced only when a child's text decodes without a
	 * NumberFormatException.
	 */
	private byte[] mDefaultGraphic = new byte[0];
	
	/**　ルート属性名：2値化手法 */
	private static final String ATTRIBUTE_NAME_BINARIZATION_METHOD = "binarizationMethod";

	/** 子属性名：幅 */
	private static final String ATTRIBUTE_NAME_FIXED_SIZE_WIDTH = "width";

	/** 子属性名：高さ */
	private static final String ATTRIBUTE_NAME_FIXED_SIZE_HEIGHT = "height";

	/** 子属性名：縦横比の固定 */
	private static final String ATTRIBUTE_NAME_FIXED_SIZE_LOCK_ASPECT_RATIO = "lockAspectRatio";

	/** 子属性名：水平方向の位置合わせ */
	private static final String ATTRIBUTE_NAME_FIXED_SIZE_HORIZONTAL_ALIGNMENT = "horizontalAlignment";

	/** 子属性名：垂直方向の位置合わせ */
	private static final String ATTRIBUTE_NAME_FIXED_SIZE_VERTICAL_ALIGNMENT = "verticalAlignment";

	/** 子属性名：名前(固定サイズ) */
	private static final String ATTRIBUTE_NAME_FIXED_SIZE_NAME = "name";
	
	/** 子属性名：名前(可変サイズ) */
	private static final String ATTRIBUTE_NAME_VARIABLE_SIZE_NAME = "name";

	/** 子属性名：縦方向拡大率(可変サイズ) */
	private static final String ATTRIBUTE_NAME_VARIABLE_SIZE_VERTICAL_SCALE_FACTOR = "verticalScaleFactor";

	/** 子属性名：横方向拡大率（可変サイズ) */
	private static final String ATTRIBUTE_NAME_VARIABLE_SIZE_HORIZONTAL_SCALE_FACTOR = "horizontalScaleFactor";

	/** 子属性名：最大幅(可変サイズ) */
	private static final String ATTRIBUTE_NAME_VARIABLE_SIZE_MAX_WIDTH = "maxWidth";

	/** 子属性名：最大高さ(可変サイズ) */
	private static final String ATTRIBUTE_NAME_VARIABLE_SIZE_MAX_HEIGHT = "maxHeight";

	/**
	 * イメージフィールドファイルデータクラスの新しいインスタンスを初期化します。
	 */
	public FormatGraphicFieldEntryFileData() {
	}

	public String getBinarizationMethod() {
		return mBinarizationMethod;
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	public int getHeight() {
		return mHeight;
	}
	
	public boolean getLockAspectRatio() {
		return mLockAspectRatio;
	}
	
	public String getHorizontalAlignment() {
		return mHorizontalAlignment;
	}
	
	public String getVerticalAlignment() {
		return mVerticalAlignment;
	}

	public float getHorizontalScaleFactor() {
		return mHorizontalScaleFactor;
	}

	public float getVerticalScaleFactor() {
		return mVerticalScaleFactor;
	}

	public int getMaxWidth() {
		return mMaxWidth;
	}
	
	public int getMaxHeight() {
		return mMaxHeight;
	}
	
	public String getName() {
		return mName;
	}

	/**
	 * Returns the stored array itself, not a copy, so any change a caller makes to it is seen by
	 * this object.
	 */
	public byte[] getDefaultGraphic() {
		return mDefaultGraphic;
	}

    /**
     * SAXコンテントハンドラが、エレメントの開始を受け取ります。
     * @throws SAXException 
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    	// 入れ子になったエレメント情報を書きこみます。
    	super.startElement(uri, localName, qName, atts);
	
    	// ルートエレメント情報を読み込みます。 
    	int nestedElementCount = getNestedElementCount();
    	if (nestedElementCount == 1) {
    		if (localName.equals(ELEMENT_NAME_ROOT)) {
    			loadRootAttributes(atts);
    		}
    	// ルートエレメントに含まれるエレメント情報を読み込みます。
    	} else if (nestedElementCount == 2) {
    		// Checking getElementLocalName(0) against the root name keeps child handling to the
    		// two graphic kinds directly under a graphicFieldEntry root; other children are
    		// skipped.
    		if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
    			// 固定サイズグラフィック
    			if (localName.equals(ELEMENT_NAME_FIXED_SIZE_GRAPHIC)) {
    				loadFixedSizeGraphicAttributes(atts);
    				// Begins the inherited text capture for this element; endElement ends it with
    				// endElementValue at the same depth, so the two calls must stay paired.
    				startElementValue();
    			// 可変サイズグラフィック
    			} else if (localName.equals(ELEMENT_NAME_VARIABLE_SIZE_GRAPHIC)) {
    				loadVariableSizeGraphicAttributes(atts);
    				startElementValue();
    			}
    		}
    	}
    }

	/**
     * SAXコンテントハンドラが、エレメントの終わりを受け取ります。
     * @throws SAXException 
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
	    // ルートエレメントに含まれるエレメント情報を読み込みます。
    	int nestedElementCount = getNestedElementCount();
	    // The depth is read before super.endElement, so the closing child still counts as 2, the
	    // same value startElement saw after its own super call.
	    if (nestedElementCount == 2) {
		    if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
		    	// 固定サイズグラフィック
		    	if (localName.equals(ELEMENT_NAME_FIXED_SIZE_GRAPHIC)) {
		    		String defaultGraphicInString = endElementValue();
		    		try {
		    			// Text that fails hex decoding with a NumberFormatException is dropped,
		    			// and the previous bytes are kept (initially the empty array).
		    			mDefaultGraphic = toByteArrayFromHexString(defaultGraphicInString);
		    		} catch(NumberFormatException ex) {
		    		}
		    		
		    	// 可変サイズグラフィック
		    	} else if (localName.equals(ELEMENT_NAME_VARIABLE_SIZE_GRAPHIC)) {
		    		String defaultGraphicInString = endElementValue();
		    		try {
		    			mDefaultGraphic = toByteArrayFromHexString(defaultGraphicInString);
		    		} catch(NumberFormatException ex) {
		    		}

		    	}
		    }
	    }
	    // Passed on last so the nesting state is still that of the closing element while the
	    // checks above run.
	    super.endElement(uri, localName, qName);
    }
 
    /**
     * XMLルートエレメントの属性を読み込みます。<br>
     * 値が不正な場合は既定値が適用されます。 
     * @param atts XMLルートエレメントの属性。
	 */
	@Override
	protected void loadRootAttributes(Attributes atts) {
		super.loadRootAttributes(atts);

		// 属性の配列に繰り返し処理を行います。
		int length = atts.getLength();
		for (int i = 0; i < length; i++) {
			// ローカル名を取得します。
			String name = atts.getLocalName(i);
			String value = atts.getValue(i);

			// 2値化手法
			if (name.equals(ATTRIBUTE_NAME_BINARIZATION_METHOD)) {
				// Only binarizationMethod is read here; other root attributes are left to the base
				// class call above.
				mBinarizationMethod = value;
			}
		}
	}

	/**
     * 固定サイズグラフィックエレメントの属性を読み込みます。<br>
     * 値が不正な場合は既定値が適用されます。 
     * @param atts 固定サイズグラフィックエレメントの属性。
	 */
	protected void loadFixedSizeGraphicAttributes(Attributes atts) {

		// 属性の配列に繰り返し処理を行います。
		int length = atts.getLength();
		for (int i = 0; i < length; i++) {
			// ローカル名を取得します。
			String name = atts.getLocalName(i);
			String value = atts.getValue(i);

			// The locals are reset for each attribute, and a field changes only once its parse
			// succeeds.
			int intValue = 0;
			boolean boolValue = false;
			
			// 幅
			if (name.equals(ATTRIBUTE_NAME_FIXED_SIZE_WIDTH)) {
				try {
					intValue = Integer.parseInt(value);
					mWidth = intValue;
				} catch (NumberFormatException ex) {}
			// 高さ
			} else if (name.equals(ATTRIBUTE_NAME_FIXED_SIZE_HEIGHT)) {
				try {
					intValue = Integer.parseInt(value);
					mHeight = intValue;
				} catch (NumberFormatException ex) {}
			// 縦横比の固定
			} else if (name.equals(ATTRIBUTE_NAME_FIXED_SIZE_LOCK_ASPECT_RATIO)) {
				boolValue = toBoolean(value);
				mLockAspectRatio = boolValue;
			// 水平方向の位置合わせ
			} else if (name.equals(ATTRIBUTE_NAME_FIXED_SIZE_HORIZONTAL_ALIGNMENT)) {
				mHorizontalAlignment = value;
			// 垂直方向の位置合わせ
			} else if (name.equals(ATTRIBUTE_NAME_FIXED_SIZE_VERTICAL_ALIGNMENT)) {
				mVerticalAlignment = value;
			// 名前(固定サイズ)
			} else if (name.equals(ATTRIBUTE_NAME_FIXED_SIZE_NAME)) {
				// Both child kinds use the attribute name "name" and write mName, so the last
				// graphic child read decides its value.
				mName = value;

			}
		}
	}

	/**
     * 可変サイズグラフィックエレメントの属性を読み込みます。<br>
     * 値が不正な場合は既定値が適用されます。 
     * @param atts 可変サイズグラフィックエレメントの属性。
	 */
	protected void loadVariableSizeGraphicAttributes(Attributes atts) {

		// 属性の配列に繰り返し処理を行います。
		int length = atts.getLength();
		for (int i = 0; i < length; i++) {
			// ローカル名を取得します。
			String name = atts.getLocalName(i);
			String value = atts.getValue(i);

			int intValue = 0;
			// Scale factors are parsed with Float.parseFloat and stay NaN when absent or rejected;
			// the maximum sizes stay 0 in the same cases.
			float floatValue = Float.NaN;
			
			// 縦方向拡大率
			if (name.equals(ATTRIBUTE_NAME_VARIABLE_SIZE_VERTICAL_SCALE_FACTOR)) {
				try {
					floatValue = Float.parseFloat(value);
					mVerticalScaleFactor = floatValue;
				} catch (NumberFormatException ex) {}
			// 横方向拡大率
			} else if (name.equals(ATTRIBUTE_NAME_VARIABLE_SIZE_HORIZONTAL_SCALE_FACTOR)) {
				try {
					floatValue = Float.parseFloat(value);
					mHorizontalScaleFactor = floatValue;
				} catch (NumberFormatException ex) {}
			// 最大幅(可変サイズ)
			} else if (name.equals(ATTRIBUTE_NAME_VARIABLE_SIZE_MAX_WIDTH)) {
				try {
					intValue = Integer.parseInt(value);
					mMaxWidth = intValue;
				} catch (NumberFormatException ex) {}
			// 最大高さ(可変サイズ)
			} else if (name.equals(ATTRIBUTE_NAME_VARIABLE_SIZE_MAX_HEIGHT)) {
				try {
					intValue = Integer.parseInt(value);
					mMaxHeight = intValue;
				} catch (NumberFormatException ex) {}
			// 名前(可変サイズ)
			} else if (name.equals(ATTRIBUTE_NAME_VARIABLE_SIZE_NAME)) {
				mName = value;
			}
		}
	}
}
// EOF
