/*
 * Holds one font entry of the stored index: family, subfamily, style selection flags and a file
 * name inside the storage directory. load reads these from a font element's attributes and text,
 * and save appends an equivalent font element to a parent node, so the two form the round trip
 * that StoredFontIndex relies on. FontNatureType converts the selection set to and from its
 * attribute text.
 */
package jp.co.telrinia.smapri;

import java.io.File;
import java.util.EnumSet;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class StoredFontInfo
{
	/**
	 * Tag name used for each font element, both when writing and when StoredFontIndex searches for
	 * entries.
	 */
	static final String ELEMENT_NAME_ROOT = "font";

	private File mStoredDirectory;

	private String mFamily;
	private String mSubFamily;
	private EnumSet<FontNatureType> mSelection;

	private String mFileName;

	private static final String ATTRIBUTE_NAME_FAMILY = "family";
	private static final String ATTRIBUTE_NAME_SUB_FAMILY = "subFamily";
	private static final String ATTRIBUTE_NAME_SELECTION = "selection";

	/**
	 * Both constructors start with null names, an empty selection and an empty file name.
	 */
	public StoredFontInfo(String stored_directory_path)
	{
		mStoredDirectory = new File(stored_directory_path);
		mFamily = null;
		mSubFamily = null;
		mSelection = EnumSet.noneOf(FontNatureType.class);
		mFileName = "";
	}

	public StoredFontInfo(File stored_directory)
	{
		mStoredDirectory = stored_directory;
		mFamily = null;
		mSubFamily = null;
		mSelection = EnumSet.noneOf(FontNatureType.class);
		mFileName = "";
	}

	public String getFamily()
	{
		return mFamily;
	}

	public void setFamily(String family)
	{
		mFamily = family;
	}

	public String getSubFamily()
	{
		return mSubFamily;
	}

	public void setSubFamily(String sub_family)
	{
		mSubFamily = sub_family;
	}

	/**
	 * Returns the set itself rather than a copy, so a caller that changes it changes this entry.
	 */
	public EnumSet<FontNatureType> getSelection()
	{
		return mSelection;
	}

	public void setSelection(EnumSet<FontNatureType> selection)
	{
		mSelection = selection;
	}

	public String getSelectionString()
	{
		return FontNatureType.toFileData(mSelection);
	}

	public String getFileName()
	{
		return mFileName;
	}

	public void setFileName(String file_name)
	{
		mFileName = file_name;
	}

	/**
	 * The path is the storage directory joined with the stored file name, so the result depends on
	 * the directory given at construction.
	 */
	public File getFile()
	{
		return new File(mStoredDirectory.getPath(), mFileName);
	}

	/**
	 * A missing attribute resets its field, so after loading, every field reflects only this node.
	 * The file name is taken only when the element has exactly one child node, using that node's
	 * value, which for a text child is its text. Any other child layout gives an empty name.
	 */
	public void load(Node font_node)
	{
		NamedNodeMap attr_map = font_node.getAttributes();

		Node family_attr = attr_map.getNamedItem(ATTRIBUTE_NAME_FAMILY);
		if (family_attr == null){
			mFamily = null;
		}
		else{
			mFamily = family_attr.getNodeValue();
		}

		Node sub_family_attr
			= attr_map.getNamedItem(ATTRIBUTE_NAME_SUB_FAMILY);
		if (sub_family_attr == null){
			mSubFamily = null;
		}
		else{
			mSubFamily = sub_family_attr.getNodeValue();
		}

		Node selection_attr = attr_map.getNamedItem(ATTRIBUTE_NAME_SELECTION);
		if (selection_attr == null){
			mSelection.clear();
		}
		else{
			mSelection = FontNatureType.valueOfFileData(
				selection_attr.getNodeValue());
		}

		NodeList font_name_list = font_node.getChildNodes();
		if (font_name_list.getLength() == 1){
			Node font_name_item = font_name_list.item(0);
			mFileName = font_name_item.getNodeValue();
		}
		else{
			mFileName = "";
		}
	}

	/**
	 * Attribute values are copied straight from the fields. The file name becomes the element's
	 * only text child, which is the layout load expects.
	 */
	public void save(Node font_index_node)
	{
		Document doc = font_index_node.getOwnerDocument();

		Element font = doc.createElement(ELEMENT_NAME_ROOT);

		Attr attr;

		attr = doc.createAttribute(ATTRIBUTE_NAME_FAMILY);
		attr.setValue(mFamily);
		font.setAttributeNode(attr);

		attr = doc.createAttribute(ATTRIBUTE_NAME_SUB_FAMILY);
		attr.setValue(mSubFamily);
		font.setAttributeNode(attr);

		String selection = FontNatureType.toFileData(mSelection);
		attr = doc.createAttribute(ATTRIBUTE_NAME_SELECTION);
		attr.setValue(selection);
		font.setAttributeNode(attr);

		Text text = doc.createTextNode(mFileName);
		font.appendChild(text);

		font_index_node.appendChild(font);
	}
}
