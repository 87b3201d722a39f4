/*
 * Represents a display item of a format and exposes its lines as DisplayLine objects, built from
 * the file data on the first getLines call and then cached; clone copies the cached lines deeply
 * so the copy's lines are separate objects.
 */
package jp.co.telrinia.smapri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Display extends FormatItem {

	private static final long serialVersionUID = -595713548848952395L;

	/**
	 * Null until getLines first runs; clone keeps that unbuilt state.
	 */
	private ArrayList<DisplayLine> mLines = null;

	Display(FormatDisplayFileData fileData, FormatItemFinder formatFinder,
			ProjectItemFinder projectFinder) {
		super(fileData, formatFinder, projectFinder);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {

		Display obj = (Display) super.clone();

		if (mLines == null) {
			obj.mLines = null;
		} else {
			obj.mLines = new ArrayList<DisplayLine>();
			for (DisplayLine displayLine : mLines) {
				DisplayLine copyObj = (DisplayLine) displayLine.clone();
				obj.mLines.add(copyObj);
			}
		}
		return obj;
	}

	public List<DisplayLine> getLines() {
		if (mLines == null) {

			mLines = new ArrayList<DisplayLine>();
			FormatDisplayFileData fileData = (FormatDisplayFileData) getFileData();
			FormatItemFinder formatFinder = this.getFormatFinder();
			ProjectItemFinder projectFinder = this.getProjectFinder();

			List<FormatDisplayLineFileData> lineDatas = fileData.getLines();
			Iterator<FormatDisplayLineFileData> lineIterator = lineDatas.iterator();
			while (lineIterator.hasNext()) {
				FormatDisplayLineFileData lineData = (FormatDisplayLineFileData) lineIterator.next();
				DisplayLine line = new DisplayLine(lineData, formatFinder, projectFinder);
				mLines.add(line);
			}
		}
		// The cached list itself is returned, so a caller's changes alter this Display's lines.
		return mLines;
	}
}
