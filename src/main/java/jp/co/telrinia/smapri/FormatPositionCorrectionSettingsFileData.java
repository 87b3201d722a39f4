/*
 * Parses a positionCorrectionSettings document with SAX into a list of command settings plus
 * horizontal and vertical position correction settings. At depth 2 under that root, startElement
 * creates a new child object for a command, horizontalPositionCorrection or
 * verticalPositionCorrection element and hands later events to it through startChildElement.
 * endElement collects the finished child through endChildElement before the base class handles the
 * close. Commands accumulate in document order, while each correction element replaces the earlier
 * object, so the last one of each kind wins.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 項目移動設定ファイルデータ。
 */
final class FormatPositionCorrectionSettingsFileData extends FileData implements Serializable {
	private static final long serialVersionUID = -5684121861121764820L;

	// タグ、属性値に関する定義
	public static final String ELEMENT_NAME_ROOT = "positionCorrectionSettings";
	private static final String ELEMENT_NAME_HORIZONTAL_POSITION_CORRECTION = "horizontalPositionCorrection";
	private static final String ELEMENT_NAME_VERTICAL_POSITION_CORRECTION = "verticalPositionCorrection";

	/**
	 * Starts empty and grows by one for each command element, and getCommands hands out this list
	 * itself.
	 */
	private ArrayList<FormatCommandFileData> mCommands; ///< コマンド設定一覧。
	private FormatPositionCorrectionFileData mHorizontalPositionCorrection; ///< 水平方向の補正設定。
	private FormatPositionCorrectionFileData mVerticalPositionCorrection; ///< 垂直方向の補正設定。

	/**
	 * 既定値で初期化されたオブジェクトを生成する。
	 */
	public FormatPositionCorrectionSettingsFileData() {
		super();
		mCommands = new ArrayList<FormatCommandFileData>();
		// Defaults are created up front, so when the document omits a correction element its
		// getter returns an object holding an empty string and zero values.
		mHorizontalPositionCorrection = new FormatPositionCorrectionFileData(ELEMENT_NAME_HORIZONTAL_POSITION_CORRECTION);
		mVerticalPositionCorrection = new FormatPositionCorrectionFileData(ELEMENT_NAME_VERTICAL_POSITION_CORRECTION);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		super.startElement(uri, localName, qName, attrs);
		int elementDepth = getNestedElementCount();
		if (elementDepth == 1) {
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				loadRootAttributes(attrs);
			}
		} else if (elementDepth == 2) {
			// Children are recognised only when the outermost element is the settings root, so
			// documents with any other root add nothing.
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				if (localName.equals("command")) {
					FormatCommandFileData command = new FormatCommandFileData();
					// Each child started here is finished by endChildElement in endElement, which
					// checks the same depth and element name.
					startChildElement(uri, localName, qName, attrs, command);
				} else if (localName.equals(ELEMENT_NAME_HORIZONTAL_POSITION_CORRECTION)) {
					FormatPositionCorrectionFileData hc = new FormatPositionCorrectionFileData(ELEMENT_NAME_HORIZONTAL_POSITION_CORRECTION);
					startChildElement(uri, localName, qName, attrs, hc);
				} else if (localName.equals(ELEMENT_NAME_VERTICAL_POSITION_CORRECTION)) {
					FormatPositionCorrectionFileData vc = new FormatPositionCorrectionFileData(ELEMENT_NAME_VERTICAL_POSITION_CORRECTION);
					startChildElement(uri, localName, qName, attrs, vc);
				}
			}
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The depth check runs before super.endElement, while the closing element still counts, so
		// depth 2 here matches depth 2 in startElement.
		if (getNestedElementCount() == 2) {
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				if (localName.equals("command")) {
					FormatCommandFileData child = (FormatCommandFileData)endChildElement(uri, localName, qName);
					mCommands.add(child);
				} else if (localName.equals(ELEMENT_NAME_HORIZONTAL_POSITION_CORRECTION)) {
					// A repeated horizontal element replaces the earlier object instead of merging
					// with it, and the vertical branch below behaves the same way.
					mHorizontalPositionCorrection =
						(FormatPositionCorrectionFileData)endChildElement(uri, localName, qName);
				} else if (localName.equals(ELEMENT_NAME_VERTICAL_POSITION_CORRECTION)) {
					mVerticalPositionCorrection =
						(FormatPositionCorrectionFileData)endChildElement(uri, localName, qName);
				}
			}
		}
		// Called last so that the depth and element names checked above still describe the element
		// being closed.
		super.endElement(uri, localName, qName);
	}

	/**
	 * コマンド設定一覧を返す。
	 * @return コマンド設定一覧。
	 */
	public List<FormatCommandFileData> getCommands() {
		return mCommands;
	}

	/**
	 * 水平方向の補正設定を返す。
	 * @return 水平方向の補正設定。
	 */
	public FormatPositionCorrectionFileData getHorizontalPositionCorrection() {
		return mHorizontalPositionCorrection;
	}

	/**
	 * 垂直方向の補正設定を返す。
	 * @return 垂直方向の補正設定。
	 */
	public FormatPositionCorrectionFileData getVerticalPositionCorrection() {
		return mVerticalPositionCorrection;
	}
}
