/*
 * Keeps a list of stored font entries that is read from and written to an XML index file. It also
 * moves incoming font files into a storage directory under generated numbered names. A shared
 * instance is built on the first getDefault call from the directory set through
 * setDefaultStoredDirectory, and it is cached after that, so a later change of directory does not
 * rebuild it. load parses the index into one StoredFontInfo per font element. save rebuilds a DOM
 * tree from the in-memory list and streams it out through an Android XmlSerializer. Changes made
 * by addFont or clear stay in memory until save is called.
 */
package jp.co.telrinia.smapri;

import android.util.Xml;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class StoredFontIndex
{
	/**
	 * Name of the index file that getDefault looks for inside the default storage directory.
	 */
	static final String FILE_NAME = "INDEX.XML";

	/**
	 * Also the root element name of the index XML, through ELEMENT_NAME_ROOT.
	 */
	public static final String FONT_DIRECTORY_NAME = "fonts";

	static private StoredFontIndex mDefault;
	static private File mDefaultStoredDirectory;

	private File mFile;
	private File mStoredDirectory;
	private ArrayList<StoredFontInfo> mFonts;

	private static final String ELEMENT_NAME_ROOT
	= StoredFontIndex.FONT_DIRECTORY_NAME;
	/**
	 * Generated font file names hold the counter padded with zeros to four digits, so 7 becomes
	 * "0007.ttf"; numbers above 9999 simply produce longer names.
	 */
	private static final String FONT_FILE_NAME_FORMAT
	= "%04d.ttf";

	/**
	 * A null path and an empty path both map to a null File, so methods that use mFile or
	 * mStoredDirectory need non-empty paths here.
	 */
	public StoredFontIndex(String index_file_path, String stored_directory_path)
	{
		if (index_file_path == null){
			index_file_path = "";
		}
		if (index_file_path.length() <= 0){
			mFile = null;
		}
		else{
			mFile = new File(index_file_path);
		}

		if (stored_directory_path == null){
			stored_directory_path = "";
		}
		if (stored_directory_path.length() <= 0){
			mStoredDirectory = null;
		}
		else{
			mStoredDirectory = new File(stored_directory_path);
		}

		mFonts = new ArrayList<>();
	}

	/**
	 * Takes both files as given, without the empty-string handling of the String constructor.
	 */
	public StoredFontIndex(File index_file, File stored_directory)
	{
		mFile = index_file;
		mStoredDirectory = stored_directory;
		mFonts = new ArrayList<>();
	}

	static public File getDefaultStoredDirectory()
	{
		return mDefaultStoredDirectory;
	}

	static public void setDefaultStoredDirectory(
		File default_stored_directory)
	{
		mDefaultStoredDirectory = default_stored_directory;
	}

	/**
	 * A missing index file leaves the list empty, and any exception from load is discarded. The
	 * caller may therefore get an instance whose list is empty or only partly filled.
	 */
	static public StoredFontIndex getDefault()
	{
		if (mDefault == null){
			File f = new File(
				mDefaultStoredDirectory, FILE_NAME);

			mDefault = new StoredFontIndex(f, mDefaultStoredDirectory);
			try{
				if (f.isFile()){
					mDefault.load();
				}
			}
			catch (Exception ex){
			}
		}
		return mDefault;
	}

	public File getFile()
	{
		return mFile;
	}

	/**
	 * The list is copied, so adding or removing through it leaves the index unchanged; the
	 * StoredFontInfo objects inside are shared.
	 */
	public List<StoredFontInfo> getFonts()
	{
		return new ArrayList<>(mFonts);
	}

	/**
	 * The list is cleared before parsing, so a parse failure leaves the index empty. Every element
	 * with the root name is searched, and font elements at any depth below it become entries bound
	 * to the storage directory.
	 */
	public void load()
	throws ParserConfigurationException, IOException, SAXException
	{
		mFonts.clear();

		DocumentBuilderFactory factory
			= DocumentBuilderFactory.newInstance();
		// Reject DTDs so that no external entities are resolved
		try{
			factory.setFeature(
				"http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (ParserConfigurationException ex){
		}
		// Also reached when the parser lacks that feature; parsing then uses the parser's default
		// DTD handling.
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(mFile);

		NodeList root_list = doc.getElementsByTagName(ELEMENT_NAME_ROOT);
		if (root_list != null){
			for (int i = 0; i < root_list.getLength(); i++){

				Node root_item = root_list.item(i);
				if (root_item instanceof Element){
					Element root_elem = (Element)root_item;

					NodeList font_list
						= root_elem.getElementsByTagName(
							StoredFontInfo.ELEMENT_NAME_ROOT);
					for (int j = 0; j < font_list.getLength(); j++){
						Node font_item = font_list.item(j);

						StoredFontInfo info
							= new StoredFontInfo(mStoredDirectory);
						info.load(font_item);

						mFonts.add(info);
					}
				}
			}
		}
	}

	/**
	 * Writes the whole in-memory list, replacing the file's contents. The root carries
	 * xml:space="preserve", and each entry appends its own font element through
	 * StoredFontInfo.save. The DOM tree only serves as staging: writeElement walks it and emits it
	 * through XmlSerializer, with the declaration marked standalone.
	 */
	public void save()
	throws ParserConfigurationException, IOException
	{
		DocumentBuilderFactory factory
			= DocumentBuilderFactory.newInstance();
		factory.setIgnoringElementContentWhitespace(false);

		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.newDocument();

		Element root = doc.createElement(ELEMENT_NAME_ROOT);

		Attr root_attr = doc.createAttribute("xml:space");
		root_attr.setValue("preserve");
		root.setAttributeNode(root_attr);

		doc.appendChild(root);

		for (StoredFontInfo info : mFonts){
			info.save(root);
		}

		// The finally block closes the stream even when serialising throws.
		OutputStream os = new BufferedOutputStream(new FileOutputStream(mFile));
		try{
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(os, "UTF-8");

			xml.startDocument("UTF-8", true);

			// Only element children of the document are written, which here means the single root.
			NodeList list = doc.getChildNodes();
			int count = list.getLength();
			for (int i = 0; i < count; i++){
				Node item = list.item(i);
				if (item instanceof Element){
					Element element = (Element)item;
					writeElement(element, xml);
				}
			}

			xml.endDocument();
		}
		finally{
			os.close();
		}
	}

	/**
	 * Both names must be non-empty, and null counts as empty; otherwise the result is null.
	 * Matching is exact and case-sensitive, and the first match in list order is returned.
	 */
	public StoredFontInfo getFontInfo(String family, String subfamily)
	{
		if (family == null){
			family = "";
		}
		if (subfamily == null){
			subfamily = "";
		}
		if (family.length() > 0 && subfamily.length() > 0){
			for (StoredFontInfo info : mFonts){
				String f = info.getFamily();
				String s = info.getSubFamily();
				if (family.equals(f) && subfamily.equals(s)){
					return info;
				}
			}
		}
		return null;
	}

	/**
	 * Reuses the entry whose family and subfamily both match, taking the last such entry in the
	 * list. If none matches, it creates an entry with the next free numbered file name. In both
	 * cases saved_file is then moved onto that entry's file. The selection argument applies only
	 * to a new entry; a reused entry keeps its own selection.
	 */
	public StoredFontInfo addFont(
		String family, String subfamily,
		EnumSet<FontNatureType> selection, File saved_file)
	{
		// Keys are upper-cased paths, so names that differ only in case count as taken during the
		// search for a free name.
		TreeMap<String, StoredFontInfo> map = new TreeMap<>();
		StoredFontInfo info = null;
		for (StoredFontInfo font_info : mFonts){
			File f = font_info.getFile();
			if (f != null){
				String upper = f.getPath().toUpperCase();
				map.put(upper, font_info);
			}

			String font_family = font_info.getFamily();
			String font_subfamily = font_info.getSubFamily();

			if (family.equals(font_family)
				&& subfamily.equals(font_subfamily))
			{
				info = font_info;
			}
		}

		// Look for the next numbered file name that is neither indexed nor on disk
		int number = map.size();
		// The loop exits at once when a matching entry was found. Otherwise counting starts just
		// past the number of indexed files: with three files indexed, the first candidate is
		// 0004.ttf. Each name that is already indexed or already on disk advances the counter.
		for (;;){
			if (info != null){
				break;
			}

			++number;
			String file_name = String.format(
				Locale.US, FONT_FILE_NAME_FORMAT, number);
			File f = new File(mStoredDirectory, file_name);
			String upper = f.getPath().toUpperCase();

			if (map.containsKey(upper) || f.exists()){
				continue;
			}
			info = new StoredFontInfo(mStoredDirectory);
			info.setFamily(family);
			info.setSubFamily(subfamily);
			info.setSelection(selection);
			info.setFileName(file_name);
		}

		// If the parent directory exists, an old file at the target is deleted first, because
		// renameTo is not guaranteed to overwrite; otherwise the directory tree is created.
		File new_file = info.getFile();
		File parent = new_file.getParentFile();
		if (parent.isDirectory()){
			new_file.delete();
		}
		else{
			parent.mkdirs();
		}

		saved_file.renameTo(new_file);

		// Prevents a reused entry from being added a second time.
		if (!mFonts.contains(info)){
			mFonts.add(info);
		}

		return info;
	}


	/**
	 * Deletes each plain file directly inside the storage directory, except the index file itself,
	 * which is matched by path regardless of case. Subdirectories are left alone, and errors on
	 * single files are ignored. The list is then emptied, but the index on disk still lists the
	 * old fonts until save runs.
	 */
	public void clear()
	{
		File[] files = mStoredDirectory.listFiles();
		if (files == null){
			files = new File[0];
		}
		String exclusion = mFile.getPath();

		for (File f : files){
			try{
				String path = f.getPath();
				if (!exclusion.equalsIgnoreCase(path) && f.isFile()){
					f.delete();
				}
			}
			catch (Exception ex){
			}
		}
		mFonts.clear();
	}

	/**
	 * Recursively copies a DOM element to the serializer: the tag first, then all attributes, then
	 * child elements and text nodes in document order. Other node kinds, such as comments, are
	 * dropped. Every name, including xml:space, is written with a null namespace.
	 */
	private void writeElement(Element element, XmlSerializer xml)
	throws IOException
	{
		String tag_name = element.getTagName();
		xml = xml.startTag(null, tag_name);

		NamedNodeMap attr_map = element.getAttributes();
		int count = attr_map.getLength();
		for (int i = 0; i < count; i++){
			Node item = attr_map.item(i);
			if (item instanceof Attr){
				Attr attr = (Attr)item;
				String attr_name = attr.getName();
				String attr_value = attr.getValue();
				xml.attribute(null, attr_name, attr_value);
			}
		}

		NodeList list = element.getChildNodes();
		count = list.getLength();
		for (int i = 0; i < count; i++){
			Node item = list.item(i);
			if (item instanceof Element){
				writeElement((Element)item, xml);
			}
			else
			if (item instanceof Text){
				Text text = (Text)item;
				String text_value = text.getData();

				xml.text(text_value);
			}
		}

		xml.endTag(null, tag_name);
	}
}
