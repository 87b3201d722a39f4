/*
 * Collects the children of a variableSizeCommand root element: any number of command elements,
 * kept in document order, plus a variableVerticalSheetSize and a variableVerticalPosition. On each
 * direct child start tag it creates the matching data object and passes it to startChildElement.
 * On the matching end tag, before calling the base class, it takes the object back from
 * endChildElement and appends or stores it. The two variable objects are built with their own
 * element names, which they compare against when deciding whether to load their attributes.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 可変サイズコマンドファイルデータクラス
 * 
 *
 */
public class FormatVariableSizeCommandFileData extends FileData implements Serializable {
	/** ファイル生成に使用するルート要素の名前 */
	public static final String ELEMENT_NAME_ROOT = "variableSizeCommand";
	/** 可変垂直用紙サイズ要素の名前 */
	private static final String ELEMENT_NAME_VARIABLE_VERTICAL_SHEET_SIZE = "variableVerticalSheetSize";
	/** 可変垂直位置要素の名前 */
	private static final String ELEMENT_NAME_VARIABLE_VERTICAL_POSITION = "variableVerticalPosition";
	/** このオブジェクトのシリアル番号 */
	private static final long serialVersionUID = -4767106407210331180L;
	/** コマンドファイルデータの配列 */
	private ArrayList<FormatCommandFileData> mCommands = new ArrayList<FormatCommandFileData>();
	/** 可変垂直用紙サイズ */
	private FormatVariableSheetSizeFileData mVariableVerticalSheetSize = null;
	/** 可変垂直位置 */
	private FormatVariablePositionFileData mVariableVerticalPosition = null;

	/**
	 * 可変サイズコマンドファイルデータクラスのコンストラクタ
	 */
	public FormatVariableSizeCommandFileData() {
		super();
	}

	/* (非 Javadoc)
	 * 開始要素処理
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) 
			throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// The depth is read after the base call, so 1 means the root itself and 2 a direct child
		// of it.
		int nestedElementCount = getNestedElementCount();
		if (nestedElementCount == 1) {
			//ルート要素開始
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				// This is the base-class loadRootAttributes, as this class declares no attributes
				// of its own.
				loadRootAttributes(attributes);
			}
		} else if ((nestedElementCount == 2) && getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
			//コマンド
			if (localName.equals("command")) {
				FormatCommandFileData command = new FormatCommandFileData();
				startChildElement(uri, localName, qName, attributes, command);
			} else if (localName.equals(ELEMENT_NAME_VARIABLE_VERTICAL_SHEET_SIZE)) {
				//可変垂直用紙サイズ
				FormatVariableSheetSizeFileData variableVerticalSheetSize 
					= new FormatVariableSheetSizeFileData(ELEMENT_NAME_VARIABLE_VERTICAL_SHEET_SIZE);
				startChildElement(uri, localName, qName, attributes, variableVerticalSheetSize);
			} else if (localName.equals(ELEMENT_NAME_VARIABLE_VERTICAL_POSITION)) {
				//可変垂直位置
				FormatVariablePositionFileData variableVerticalPosition 
					= new FormatVariablePositionFileData(ELEMENT_NAME_VARIABLE_VERTICAL_POSITION);
				startChildElement(uri, localName, qName, attributes, variableVerticalPosition);
			}
		}
	}

	/* (非 Javadoc)
	 * 終了要素処理
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// A second variableVerticalSheetSize or variableVerticalPosition element replaces the
		// object stored for the first one.
		if ((getNestedElementCount() == 2) && getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
			if (localName.equals("command")) {
				// Each command end tag appends a new object, so three command elements give a list
				// of three in document order.
				FormatCommandFileData command = (FormatCommandFileData)endChildElement(uri, localName, qName);
				mCommands.add(command);
			} else if (localName.equals(ELEMENT_NAME_VARIABLE_VERTICAL_SHEET_SIZE)) {
				//可変垂直用紙サイズ
				mVariableVerticalSheetSize 
					= (FormatVariableSheetSizeFileData)endChildElement(uri, localName, qName);
			} else if (localName.equals(ELEMENT_NAME_VARIABLE_VERTICAL_POSITION)) {
				//可変垂直位置
				mVariableVerticalPosition 
					= (FormatVariablePositionFileData)endChildElement(uri, localName, qName);
			}
		}
		// The base call comes last so the depth tested above still matches the depth the start tag
		// was handled at.
		super.endElement(uri, localName, qName);
	}

	/**
	 * コマンドファイルデータの配列を取得する。
	 * @return コマンドファイルデータの配列
	 */
	public List<FormatCommandFileData> getCommands() {
		// The internal list itself is returned, not a copy, so changes made by the caller alter
		// this object's commands. It is empty, never null, when no command elements were read.
		return mCommands;
	}

	/**
	 * 可変垂直用紙サイズを取得する。
	 * @return 可変垂直用紙サイズ
	 */
	public FormatVariableSheetSizeFileData getVariableVerticalSheetSize() {
		return mVariableVerticalSheetSize;
	}

	/**
	 * 可変垂直位置を取得する。
	 * @return 可変垂直位置
	 */
	public FormatVariablePositionFileData getVariableVerticalPosition() {
		return mVariableVerticalPosition;
	}
}
