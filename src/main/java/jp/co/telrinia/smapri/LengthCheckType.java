/*
 * Lists four length-check modes and maps their file-data text to a value.
 */
package jp.co.telrinia.smapri;

public enum LengthCheckType
{
	DONT_CARE,
	COMPLETION,
	INPUT_REQUIRED,
	NO_ZERO_INPUT;
	
	/**
	 * Matches either the mode name or its digit 0 to 3, ignoring case; for example, INPUTREQUIRED
	 * or 2 gives INPUT_REQUIRED. Any other text, such as 4, gives DONT_CARE, and null throws
	 * NullPointerException.
	 */
	static LengthCheckType valueOfFileData(String fileDataCheckType)
	{
		if (fileDataCheckType.equalsIgnoreCase("dontCare") ||
				fileDataCheckType.equalsIgnoreCase("0"))
		{
			return DONT_CARE;
		}
		else if (fileDataCheckType.equalsIgnoreCase("completion") ||
				fileDataCheckType.equalsIgnoreCase("1"))
		{
			return COMPLETION;
		}
		else if (fileDataCheckType.equalsIgnoreCase("inputRequired") ||
				fileDataCheckType.equalsIgnoreCase("2"))
		{
			return INPUT_REQUIRED;
		}
		else if (fileDataCheckType.equalsIgnoreCase("noZeroInput") ||
				fileDataCheckType.equalsIgnoreCase("3"))
		{
			return NO_ZERO_INPUT;
		}
		else
		{
			return DONT_CARE;
		}
	}
}
