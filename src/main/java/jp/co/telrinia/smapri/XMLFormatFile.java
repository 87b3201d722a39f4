/*
 * Wraps a path to an XML format file and, on load(), parses it with a namespace-aware SAX parser
 * into a fresh XMLFormatFileData handler supplied by the subclass through createFileData(). The
 * parsed data is kept only when parsing finishes, so isLoaded() returns false and the version,
 * product and creation-time getters return null until a load succeeds. A failed load also drops
 * any data from an earlier load. clone() relies on Object.clone, which copies fields shallowly, so
 * a clone shares the same File and parsed data object with the original.
 */
package jp.co.telrinia.smapri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * XMLフォーマットファイルを表す抽象クラスです。
 */
public abstract class XMLFormatFile implements java.io.Serializable, Cloneable {

	private static final long serialVersionUID = -1227029652612511614L;
	private File mFile;
	private XMLFormatFileData mFileData;

	/**
	 * A null path leaves mFile null, which load() later reports as a FileNotFoundException rather
	 * than failing here.
	 */
	XMLFormatFile(String pathName) {
		if (pathName == null) {
			mFile = null;
		} else {
			mFile = new File(pathName);
		}
		mFileData = null;
	}

	XMLFormatFile(File file) {
		mFile = file;
		mFileData = null;
	}

	/**
	 * オブジェクトの複製を生成します。
	 * 
	 * @return 複製
	 * @throws CloneNotSupportedException
	 *             オブジェクトの複製ができない場合
	 */
	public Object clone() throws CloneNotSupportedException {
		Object cloned;

		cloned = super.clone();
		return cloned;
	}

	/**
	 * XMLフォーマットファイルのパス名を取得します。
	 * 
	 * @return XMLフォーマットファイルのパス名を返します。
	 */
	public String getPathName() {
		if (mFile == null)
			return null;

		return mFile.getPath();
	}

	/**
	 * XMLフォーマットのバージョンを取得します。
	 * 
	 * @return XMLフォーマットのバージョン。XMLフォーマットファイルがロードされていない場合はnull。
	 */
	public BigDecimal getVersion() {
		XMLFormatFileData data;

		// Each getter reads through getFileData(), so a subclass overriding it changes what all of
		// them report.
		data = getFileData();
		if (data == null)
			return null;

		return data.getVersion();
	}

	/**
	 * 製品名を取得します。
	 * 
	 * @return 製品名。XMLフォーマットファイルがロードされていない場合はnull。
	 */
	public String getProductName() {
		XMLFormatFileData data;

		data = getFileData();
		if (data == null)
			return null;

		return data.getProductName();
	}

	/**
	 * 製品のバージョンを取得します。
	 * 
	 * @return 製品のバージョン。XMLフォーマットファイルがロードされていない場合はnull。
	 */
	public String getProductVersion() {
		XMLFormatFileData data;

		data = getFileData();
		if (data == null)
			return null;

		return data.getProductVersion();
	}

	/**
	 * XMLフォーマットの作成日時を取得します。
	 * 
	 * @return XMLフォーマットの作成日時。XMLフォーマットファイルがロードされていない場合はnull。
	 */
	public Calendar getCreationTime() {
		XMLFormatFileData data;

		data = getFileData();
		if (data == null)
			return null;

		return data.getCreationTime();
	}

	/**
	 * XMLフォーマットファイルがロードされているかどうかを返します。
	 * 
	 * @return XMLフォーマットファイルがロードされている場合はtrue。そうでない場合はfalse。
	 */
	public boolean isLoaded() {
		return mFileData != null;
	}

	/**
	 * XMLフォーマットファイルをロードします。
	 * 
	 * @throws IOException
	 *             ファイルが見つからない場合、またはXMLフォーマットファイルのロードに失敗した場合
	 * @throws InvalidXMLDocumentException
	 *             ファイルの形式が正しくない場合
	 */
	public void load() throws IOException, InvalidXMLDocumentException {
		XMLFormatFileData fileData;
		String path = null;
		SAXParser parser;

		// Cleared before any check so that every failure path below leaves isLoaded() false, even
		// after an earlier successful load.
		mFileData = null;

		if (mFile != null) {
			path = mFile.getPath();
		}

		if (path == null) {
			throw new FileNotFoundException(ExceptionMessages.getFilePathNotSpecified());
		}

		// An empty path is treated the same as no path at all.
		if (path.equals("")) {
			throw new FileNotFoundException(ExceptionMessages.getFilePathNotSpecified());
		}

		// isFile() is false both for a missing path and for a directory, and both are reported
		// with the path in the message.
		if (!mFile.isFile()) {
			String message = String.format(ExceptionMessages.getFileNotFoundString(), mFile.getPath());
			throw new FileNotFoundException(message);
		}

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Every reader matches elements and attributes by local name.
			factory.setNamespaceAware(true);
			parser = factory.newSAXParser();

			// A new handler per call keeps values parsed by an earlier load from carrying over
			// into this one.
			fileData = createFileData();
			parser.parse(mFile, fileData);

			// Reached only when parse returns normally; an IOException thrown by parse passes
			// straight out with the previous data already cleared.
			mFileData = fileData;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();

			String message = String.format(ExceptionMessages.getXmlFileNotReadString(), mFile.getPath());
			throw new IOException(message);
		} catch (SAXException e) {
			e.printStackTrace();

			String message = String.format(ExceptionMessages.getInvalidXmlFileFormatString(), mFile.getPath());
			// The SAXException is kept as the cause so the parser's reason for rejecting the file
			// stays available.
			throw new InvalidXMLDocumentException(message, e);
		}
	}

	/**
	 * XMLフォーマットデータを取得します。
	 * 
	 * @return XMLフォーマットデータ
	 */
	protected XMLFormatFileData getFileData() {
		return mFileData;
	}

	/**
	 * XMLフォーマットファイルデータオブジェクトを作成します。
	 * 
	 * @return XMLフォーマットファイルデータオブジェクト
	 */
	protected abstract XMLFormatFileData createFileData();
}
