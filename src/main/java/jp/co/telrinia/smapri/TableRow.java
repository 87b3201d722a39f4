/*
 * Wraps one parsed table row. It exposes the row's registration number and string value, and it
 * resolves the graphic file name against the directory of the table file the row came from.
 */
package jp.co.telrinia.smapri;

import java.io.File;
import java.io.Serializable;

public class TableRow implements Serializable, Cloneable
{
	private static final long serialVersionUID = 5908928456404548830L;

	private TableRowFileData mFileData;
	private String mTablePathName;

	TableRow(TableRowFileData file_data, String table_path_name)
	{
		mFileData = file_data;
		mTablePathName = table_path_name;
	}

	/**
	 * A shallow copy, so the clone shares the same file data.
	 */
	public Object clone()
		throws CloneNotSupportedException
	{
		return super.clone();
	}

	public int getRegistrationNumber()
	{
		return mFileData.getRegistrationNumber();
	}

	public String getStringValue()
	{
		return mFileData.getValue();
	}

	/**
	 * A null or empty graphic name or table path gives null. With table path "tables/t1.xml" and
	 * graphic "a.png" the result is "a.png" inside "tables"; a table path with no parent uses the
	 * raw name as it stands.
	 */
	public String getGraphicFileName()
	{
		String raw_file_name = mFileData.getGraphicFileName();
		if (raw_file_name == null
			|| mTablePathName == null
			|| raw_file_name.equals("")
			|| mTablePathName.equals(""))
		{
			return null;
		}

		File table_file = new File(mTablePathName);
		String dirname = table_file.getParent();

		File f;
		if (dirname == null){
			f = new File(raw_file_name);
		}
		else{
			f = new File(dirname, raw_file_name);
		}
		return f.getPath();
	}
}
