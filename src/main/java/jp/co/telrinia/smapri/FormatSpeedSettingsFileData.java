/*
 * Reads a speedSettings XML element through SAX callbacks into a substitution string, a default
 * value and two lists, one of command entries and one of speed entries. At depth 1 the root's
 * attributes are read. At depth 2 each command or speed child gets a fresh object registered
 * through startChildElement. When that child closes, endChildElement hands the object back and it
 * is appended to its list. Commands and speeds go into separate lists, so the order in which they
 * alternated in the document is lost, though each list keeps its own elements in document order.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/*
 * Specific Node
 * FormatSpeedSettings
 * |- Command
 * |- Speed
 * |- Command
 * |- Speed
 *           :
 *           :
 * |- Command
 * |- Speed
 */
final class FormatSpeedSettingsFileData extends FileData implements Serializable {
	private static final long serialVersionUID = -8771882800385020438L;

	/****************************************************************************/
	/* 速度設定の定数                                                           */
	/****************************************************************************/

	// ルート要素
	public static final String ELEMENT_NAME_ROOT = "speedSettings";

	// 属性
	private static final String ATTRIBUTE_NAME_SUBSTITUTION_STRING = "substitutionString";
	private static final String ATTRIBUTE_NAME_DEFAULT_VALUE = "defaultValue";

	/****************************************************************************/
	/* 速度設定のフィールド                                                     */
	/****************************************************************************/

	private String mSubstitutionString;
	private String mDefaultValue;
	private ArrayList<FormatCommandFileData> mCommands;
	private ArrayList<FormatSpeedFileData> mSpeeds;

	/****************************************************************************/
	/* 速度設定機能部分                                                         */
	/****************************************************************************/

	/*
	 * コンストラクタ
	 */
	public FormatSpeedSettingsFileData() {
		mSubstitutionString = "";
		mDefaultValue = "";
		mCommands = new ArrayList<FormatCommandFileData>();
		mSpeeds = new ArrayList<FormatSpeedFileData>();
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();

		// Commands and speeds from an earlier parse on this object are dropped before a new document is read.
		mCommands.clear();
		mSpeeds.clear();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		// Depth is read after super.startElement, so it counts the element being opened: 1 is the
		// root and 2 is a direct child of it.
		int count = getNestedElementCount();
		if (count == 1) {
			if (localName.equals(ELEMENT_NAME_ROOT) == true) {
				// ルート要素の開始
				loadRootAttributes(attributes);
			}
		} else if (count == 2) {
			// Children are collected only when element 0, the outermost element, is speedSettings;
			// under any other root nothing is collected at any depth.
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT) == false)
				return;
			if (localName.equals("command")) {
				//	コマンド要素の開始
				FormatCommandFileData fcd = new FormatCommandFileData();
				startChildElement(uri, localName, qName, attributes, fcd);
			} else if (localName.equals("speed")) {
				//	スピード要素の開始
				FormatSpeedFileData fsfd = new FormatSpeedFileData();
				startChildElement(uri, localName, qName, attributes, fsfd);
			}
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// This runs before super.endElement, so the depth still counts the closing element, and a
		// command or speed closing directly under speedSettings reads as depth 2.
		if (getNestedElementCount() == 2
				&& getElementLocalName(0).equals(ELEMENT_NAME_ROOT) == true) {
			if (localName.equals("command")) {
				// 「command」要素の終了
				FormatCommandFileData fcfd = null;
				// The cast relies on endChildElement handing back the FormatCommandFileData that
				// was registered when this command element opened.
				fcfd = (FormatCommandFileData) endChildElement(
						uri,
						localName,
						qName);
				mCommands.add(fcfd);
			} else if (localName.equals("speed")) {
				//	スピード要素の終了
				FormatSpeedFileData fsfd = null;
				fsfd = (FormatSpeedFileData) endChildElement(
						uri,
						localName,
						qName);
				mSpeeds.add(fsfd);
			}
		}
		super.endElement(uri, localName, qName);
	}

	/****************************************************************************/
	/* 「speedSettings」要素のゲッタ                                            */
	/****************************************************************************/
	public String getSubstitutionString() {
		return mSubstitutionString;
	}
	public String getDefaultValue() {
		return mDefaultValue;
	}
	/**
	 * The internal list itself is returned, not a copy, so changes made by the caller show up in
	 * this object.
	 */
	public List<FormatCommandFileData> getCommands() {
		return mCommands;
	}
	public List<FormatSpeedFileData> getSpeeds() {
		return mSpeeds;
	}

	/****************************************************************************/
	/* 各属性読み込み                                                           */
	/****************************************************************************/
	@Override
	protected void loadRootAttributes(Attributes attributes) {
		super.loadRootAttributes(attributes);

		int count = attributes.getLength();
		for (int i = 0; i < count; i++) {
			String attributeName = attributes.getLocalName(i);

			String attributeValue = attributes.getValue(i);
			// Attributes are matched on their local name, and any name other than these two is
			// skipped.
			if (attributeName.equals(ATTRIBUTE_NAME_SUBSTITUTION_STRING)) {
				mSubstitutionString = attributeValue;
			} else if (attributeName.equals(ATTRIBUTE_NAME_DEFAULT_VALUE)) {
				mDefaultValue = attributeValue;
			}
		}
	}
}
