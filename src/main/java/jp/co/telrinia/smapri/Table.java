/*
 * Represents a table file loaded through XMLFormatFile, whose parsed content is a TableFileData
 * holding an id number, a name and rows. getRows builds row wrappers lazily from that data and
 * caches them in mRows. load discards the cache, so the next getRows rebuilds it from fresh data.
 * addRow and removeRow change only the cached list, not the parsed file data.
 */
package jp.co.telrinia.smapri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Table extends XMLFormatFile
{
	private static final long serialVersionUID = -6043046222630403500L;

	private ArrayList<TableRow> mRows = null;

	public Table(String path_name)
	{
		super(path_name);
	}

	public Table(File file)
	{
		super(file);
	}

	/**
	 * Clones each row into a new list, so the copy's row list can change independently; a null
	 * cache stays null.
	 */
	public Object clone()
		throws CloneNotSupportedException
	{
		Table t = (Table)super.clone();

		if (mRows == null){
			t.mRows = null;
		}
		else{
			t.mRows = new ArrayList<TableRow>();

			for (TableRow r : mRows){
				TableRow row = (TableRow)r.clone();

				t.mRows.add(row);
			}
		}

		return t;
	}

	/**
	 * Uses the superclass text only when there is no id and no name, for example before any file
	 * data exists. Otherwise id 12 and name "Prices" give "[12] Prices".
	 */
	public String toString()
	{
		int id_number = getIdNumber();
		String name = getName();

		if (id_number == 0 && name == null){
			return super.toString();
		}
		return toString(id_number, name);
	}

	protected XMLFormatFileData createFileData()
	{
		return new TableFileData();
	}

	public void load()
		throws IOException, InvalidXMLDocumentException
	{
		mRows = null;

		super.load();
	}

	public int getIdNumber()
	{
		TableFileData fd = (TableFileData)getFileData();
		if (fd == null){
			return 0;
		}

		return fd.getIdNumber();
	}

	public String getName()
	{
		TableFileData fd = (TableFileData)getFileData();
		if (fd == null){
			return null;
		}

		return fd.getName();
	}

	/**
	 * Returns null while no file data exists. Each row receives this table's path so that graphic
	 * names can resolve against its directory.
	 */
	public List<TableRow> getRows()
	{
		TableFileData fd = (TableFileData)getFileData();
		if (mRows == null && fd != null){
			mRows = new ArrayList<TableRow>();

			String path = getPathName();
			for (TableRowFileData rfd : fd.getRows()){
				TableRow row = new TableRow(rfd, path);
				mRows.add(row);
			}
		}
		return mRows;
	}

	/**
	 * Linear search; the first row with that number wins.
	 */
	public TableRow getRow(int registration_number)
	{
		if (getRows() == null){
			return null;
		}

		for (TableRow row : getRows()){
			if (row.getRegistrationNumber() == registration_number){
				return row;
			}
		}
		return null;
	}

	/**
	 * Requires loaded file data, because getRows creates the list only when file data exists.
	 */
	public void addRow(TableRow row)
	{
		getRows();
		mRows.add(row);
	}

	public void removeRow(TableRow row)
	{
		if (mRows != null){
			mRows.remove(row);
		}
	}

	static String toString(int id_number, String name)
	{
		String s = "[" + Integer.toString(id_number) + "]";
		if (name != null){
			s += (" " + name);
		}
		return s;
	}

	/**
	 * Orders tables by ascending id number.
	 */
	static Comparator<Table> getIdNumberComparator()
	{
		return new Comparator<Table>() {
			public int compare(Table left, Table right){
				return left.getIdNumber() - right.getIdNumber();
			}
		};
	}
}
