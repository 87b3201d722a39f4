package jp.co.telrinia.smapri;

abstract class FormatSettings extends FormatItem {
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1427262541362640802L;
	FormatSettings(FileData data,
			FormatItemFinder formatItemFinder,
			ProjectItemFinder projectItemFinder) {
		super(data, formatItemFinder, projectItemFinder);
	}
	/**
	 * Builds the commands for this setting for the given page of pageCount.
	 */
	public abstract Command[] getCommands(int page, int pageCount);
}
