/*
 * Maps print direction text from file data to FORWARD or BACKWARD, with FORWARD for any unknown
 * text.
 */
package jp.co.telrinia.smapri;

public enum PrintDirectionType {
	FORWARD,
	BACKWARD;
	
	static PrintDirectionType valueOfFileData(String fileData) {
		if (fileData.equalsIgnoreCase("forward") || fileData.equalsIgnoreCase("0")) {
			return FORWARD;
		} else if (fileData.equalsIgnoreCase("backward") || fileData.equalsIgnoreCase("1")) {
			return BACKWARD;
		} else {
			return FORWARD;
		}
	}
}
