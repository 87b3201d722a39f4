/*
 * Decodes a fixed 9-byte printer status reply: bytes 0–1 hold an ASCII job id, byte 2 a status
 * code, and bytes 3–8 six ASCII digits of remaining quantity. setRawData runs every decoder on a
 * candidate array and hands it to the superclass only if all of them succeed. The public getters
 * re-decode whatever getRawData returns and turn any IllegalArgumentException into a fixed
 * fallback value. The five status decoders switch on the same code, so a new code must be added to
 * all five switches, or setRawData will reject it.
 */
package jp.co.telrinia.android.printer;

import java.io.UnsupportedEncodingException;

class PrinterStatus3 extends PrinterStatus {

	@Override
	public PrinterOnlineStatusType getOnlineStatus() {
		try {
			return this.getOnlineStatus(this.getRawData());
		}
		catch (IllegalArgumentException e) {
			// Null, short or unknown data reads as offline instead of letting the exception reach
			// the caller.
			return PrinterOnlineStatusType.OFFLINE;
		}
	}

	@Override
	public PrinterDetailStatusType getDetailStatus() {
		try {
			return this.getDetailStatus(this.getRawData());
		}
		catch (IllegalArgumentException e) {
			return PrinterDetailStatusType.OFFLINE;
		}
	}

	@Override
	public PrinterBufferStatusType getBufferStatus() {
		try {
			return this.getBufferStatus(this.getRawData());
		}
		catch (IllegalArgumentException e) {
			// The fallbacks differ per field: online and detail status fall back to OFFLINE, while
			// buffer, ribbon and battery fall back to NORMAL.
			return PrinterBufferStatusType.NORMAL;
		}
	}

	@Override
	public PrinterRibbonStatusType getRibbonStatus() {
		try {
			return this.getRibbonStatus(this.getRawData());
		}
		catch (IllegalArgumentException e) {
			return PrinterRibbonStatusType.NORMAL;
		}
	}

	@Override
	public PrinterBatteryStatusType getBatteryStatus() {
		try {
			return this.getBatteryStatus(this.getRawData());
		}
		catch (IllegalArgumentException e) {
			return PrinterBatteryStatusType.NORMAL;
		}
	}

	@Override
	public String getJobIdNumber() {
		try {
			return this.getJobIdNumber(this.getRawData());
		}
		catch (IllegalArgumentException e) {
			// An empty string is the fallback, and a valid reply would yield exactly two
			// characters.
			return "";
		}
	}

	@Override
	public int getStatusCode() {
		try {
			return this.getStatusCode(this.getRawData());
		}
		catch (IllegalArgumentException e) {
			// No switch accepts 0, so setRawData never stores data whose code is 0, and a 0 here
			// always means the stored data could not be decoded.
			return 0;
		}
	}

	@Override
	public boolean getStopStatus() {
		// A constant that is never read from the raw data; this format has no stop flag.
		return false;
	}

	@Override
	public int getRemainingQuantity() {
		try {
			return this.getRemainingQuantity(this.getRawData());
		}
		catch (IllegalArgumentException e) {
			// This fallback cannot be told apart from a genuine "000000" reading.
			return 0;
		}
	}

	@Override
	public byte[] getJobName() {
		// A new empty array is returned on each call, because this format carries no job name.
		return new byte[0];
	}

	@Override
	protected void setRawData(byte[] value) throws IllegalArgumentException {

		if (value == null) {
			throw new IllegalArgumentException();
		}

		// Nine bytes is exactly 2 job-id bytes + 1 code byte + 6 digits, which is the minimum
		// getRemainingQuantity needs.
		if (value.length != 9) {
			throw new IllegalArgumentException();
		}

		// Every field must decode before the data is accepted
		this.getOnlineStatus(value);
		// getStatusCode needs no separate call, because each status decoder calls it. Any throw
		// happens before super.setRawData, so the previously stored data stays in place.
		this.getDetailStatus(value);
		this.getBufferStatus(value);
		this.getRibbonStatus(value);
		this.getBatteryStatus(value);
		this.getJobIdNumber(value);
		this.getRemainingQuantity(value);

		super.setRawData(value);

	}

	protected PrinterOnlineStatusType getOnlineStatus(byte[] rawData) throws IllegalArgumentException {

		// Codes come in groups of four: 0x21–0x2F plus 0x40, then 0x30–0x33, 0x35–0x38, 0x41–0x44,
		// 0x47–0x4A, 0x4D–0x50 and 0x53–0x56, plus single error codes 0x61–0x71. Gaps such as
		// 0x34, 0x45, 0x4B, 0x51 and 0x6E fall to the default and throw.
		switch (this.getStatusCode(rawData)) {
		case 0x21:
		case 0x22:
		case 0x23:
		case 0x24:
		case 0x25:
		case 0x26:
		case 0x27:
		case 0x28:
		case 0x29:
		case 0x2A:
		case 0x2B:
		case 0x2C:
		case 0x2D:
		case 0x2E:
		case 0x2F:
		case 0x40:
		case 0x41:
		case 0x42:
		case 0x43:
		case 0x44:
		case 0x47:
		case 0x48:
		case 0x49:
		case 0x4A:
		case 0x4D:
		case 0x4E:
		case 0x4F:
		case 0x50:
		case 0x53:
		case 0x54:
		case 0x55:
		case 0x56:
			return PrinterOnlineStatusType.ONLINE;

		case 0x30:
		case 0x31:
		case 0x32:
		case 0x33:
		case 0x35:
		case 0x36:
		case 0x37:
		case 0x38:
			return PrinterOnlineStatusType.OFFLINE;

		case 0x61:
		case 0x62:
		case 0x63:
		case 0x64:
		case 0x65:
		case 0x66:
		case 0x67:
		case 0x68:
		case 0x69:
		case 0x6A:
		case 0x6B:
		case 0x6C:
		case 0x6D:
		case 0x6F:
		case 0x70:
		case 0x71:
			return PrinterOnlineStatusType.ERROR;

		default:
			throw new IllegalArgumentException();

		}

	}

	protected PrinterDetailStatusType getDetailStatus(byte[] rawData) throws IllegalArgumentException {

		// In each online range, the first group of four is idle, the next printing, then waiting,
		// then editing. Both the 0x2x groups and the 0x4x/0x5x groups follow this order; for
		// example, 0x25 and 0x47 both mean printing.
		switch (this.getStatusCode(rawData)) {
		case 0x21:
		case 0x22:
		case 0x23:
		case 0x24:
		case 0x41:
		case 0x42:
		case 0x43:
		case 0x44:
			return PrinterDetailStatusType.ONLINE_IDLE;

		case 0x25:
		case 0x26:
		case 0x27:
		case 0x28:
		case 0x47:
		case 0x48:
		case 0x49:
		case 0x4A:
			return PrinterDetailStatusType.ONLINE_PRINTING;

		case 0x29:
		case 0x2A:
		case 0x2B:
		case 0x2C:
		case 0x4D:
		case 0x4E:
		case 0x4F:
		case 0x50:
			return PrinterDetailStatusType.ONLINE_WAITING;

		case 0x2D:
		case 0x2E:
		case 0x2F:
		case 0x40:
		case 0x53:
		case 0x54:
		case 0x55:
		case 0x56:
			return PrinterDetailStatusType.ONLINE_EDITING;

		case 0x30:
		case 0x31:
		case 0x32:
		case 0x33:
		case 0x35:
		case 0x36:
		case 0x37:
		case 0x38:
			return PrinterDetailStatusType.OFFLINE;

		// Each error code from 0x61 upward maps to its own detail value, one to one.
		case 0x61:
			return PrinterDetailStatusType.ERROR_BUFFER_FULL;

		case 0x62:
			return PrinterDetailStatusType.ERROR_HEAD_OPEN;

		case 0x63:
			return PrinterDetailStatusType.ERROR_PAPER_END;

		case 0x64:
			return PrinterDetailStatusType.ERROR_RIBBON_END;

		case 0x65:
			return PrinterDetailStatusType.ERROR_MEDIA;

		case 0x66:
			return PrinterDetailStatusType.ERROR_SENSOR;

		case 0x67:
			return PrinterDetailStatusType.ERROR_HEAD;

		case 0x68:
			return PrinterDetailStatusType.ERROR_COVER_OPEN;

		case 0x69:
			return PrinterDetailStatusType.ERROR_CARD;

		case 0x6A:
			return PrinterDetailStatusType.ERROR_CUTTER;

		case 0x6B:
			return PrinterDetailStatusType.ERROR_OTHER;

		case 0x6C:
			return PrinterDetailStatusType.ERROR_CUTTER_SENSOR;

		case 0x6D:
			return PrinterDetailStatusType.ERROR_STACKER_REFINDER;

		case 0x6F:
			return PrinterDetailStatusType.ERROR_IC_TAG;

		case 0x70:
			return PrinterDetailStatusType.ERROR_RFID_PROTECT;

		case 0x71:
			return PrinterDetailStatusType.ERROR_BATTERY;

		default:
			throw new IllegalArgumentException();

		}

	}

	protected PrinterBufferStatusType getBufferStatus(byte[] rawData) throws IllegalArgumentException {

		// Within every group of four, the first two codes mean NORMAL and the last two mean
		// NEAR_FULL. For example, 0x27, the third code of the printing group, gives NEAR_FULL.
		// Only 0x61 reports FULL.
		switch (this.getStatusCode(rawData)) {
		case 0x21:
		case 0x22:
			return PrinterBufferStatusType.NORMAL;
		case 0x23:
		case 0x24:
			return PrinterBufferStatusType.NEAR_FULL;

		case 0x25:
		case 0x26:
			return PrinterBufferStatusType.NORMAL;
		case 0x27:
		case 0x28:
			return PrinterBufferStatusType.NEAR_FULL;

		case 0x29:
		case 0x2A:
			return PrinterBufferStatusType.NORMAL;
		case 0x2B:
		case 0x2C:
			return PrinterBufferStatusType.NEAR_FULL;

		case 0x2D:
		case 0x2E:
			return PrinterBufferStatusType.NORMAL;
		case 0x2F:
		case 0x40:
			return PrinterBufferStatusType.NEAR_FULL;

		case 0x30:
		case 0x31:
			return PrinterBufferStatusType.NORMAL;
		case 0x32:
		case 0x33:
			return PrinterBufferStatusType.NEAR_FULL;

		case 0x35:
		case 0x36:
			return PrinterBufferStatusType.NORMAL;
		case 0x37:
		case 0x38:
			return PrinterBufferStatusType.NEAR_FULL;

		case 0x41:
		case 0x42:
			return PrinterBufferStatusType.NORMAL;
		case 0x43:
		case 0x44:
			return PrinterBufferStatusType.NEAR_FULL;

		case 0x47:
		case 0x48:
			return PrinterBufferStatusType.NORMAL;
		case 0x49:
		case 0x4A:
			return PrinterBufferStatusType.NEAR_FULL;

		case 0x4D:
		case 0x4E:
			return PrinterBufferStatusType.NORMAL;
		case 0x4F:
		case 0x50:
			return PrinterBufferStatusType.NEAR_FULL;

		case 0x53:
		case 0x54:
			return PrinterBufferStatusType.NORMAL;
		case 0x55:
		case 0x56:
			return PrinterBufferStatusType.NEAR_FULL;

		case 0x61:
			return PrinterBufferStatusType.FULL;

		case 0x62:
		case 0x63:
		case 0x64:
		case 0x65:
		case 0x66:
		case 0x67:
		case 0x68:
		case 0x69:
		case 0x6A:
		case 0x6B:
		case 0x6C:
		case 0x6D:
		case 0x6F:
		case 0x70:
		case 0x71:
			return PrinterBufferStatusType.NORMAL;

		default:
			throw new IllegalArgumentException();
		}

	}

	protected PrinterRibbonStatusType getRibbonStatus(byte[] rawData) throws IllegalArgumentException {

		// Within every group of four, the 2nd and 4th codes mean NEAR_END and the 1st and 3rd mean
		// NORMAL. Together with the buffer rule, the position in the group encodes two flags; for
		// example, 0x24 gives NEAR_FULL buffer and NEAR_END ribbon.
		switch (this.getStatusCode(rawData)) {
		case 0x21:
			return PrinterRibbonStatusType.NORMAL;

		case 0x22:
			return PrinterRibbonStatusType.NEAR_END;

		case 0x23:
			return PrinterRibbonStatusType.NORMAL;

		case 0x24:
			return PrinterRibbonStatusType.NEAR_END;

		case 0x25:
			return PrinterRibbonStatusType.NORMAL;

		case 0x26:
			return PrinterRibbonStatusType.NEAR_END;

		case 0x27:
			return PrinterRibbonStatusType.NORMAL;

		case 0x28:
			return PrinterRibbonStatusType.NEAR_END;

		case 0x29:
			return PrinterRibbonStatusType.NORMAL;

		case 0x2A:
			return PrinterRibbonStatusType.NEAR_END;

		case 0x2B:
			return PrinterRibbonStatusType.NORMAL;

		case 0x2C:
			return PrinterRibbonStatusType.NEAR_END;

		case 0x2D:
			return PrinterRibbonStatusType.NORMAL;

		case 0x2E:
			return PrinterRibbonStatusType.NEAR_END;

		case 0x2F:
			return PrinterRibbonStatusType.NORMAL;

		case 0x30:
			return PrinterRibbonStatusType.NORMAL;

		case 0x31:
			return PrinterRibbonStatusType.NEAR_END;

		case 0x32:
			return PrinterRibbonStatusType.NORMAL;

		case 0x33:
			return PrinterRibbonStatusType.NEAR_END;

		case 0x35:
			return PrinterRibbonStatusType.NORMAL;

		case 0x36:
			return PrinterRibbonStatusType.NEAR_END;

		case 0x37:
			return PrinterRibbonStatusType.NORMAL;

		case 0x38:
			return PrinterRibbonStatusType.NEAR_END;

		case 0x40:
			return PrinterRibbonStatusType.NEAR_END;

		case 0x41:
			return PrinterRibbonStatusType.NORMAL;

		case 0x42:
			return PrinterRibbonStatusType.NEAR_END;

		case 0x43:
			return PrinterRibbonStatusType.NORMAL;

		case 0x44:
			return PrinterRibbonStatusType.NEAR_END;

		case 0x47:
			return PrinterRibbonStatusType.NORMAL;

		case 0x48:
			return PrinterRibbonStatusType.NEAR_END;

		case 0x49:
			return PrinterRibbonStatusType.NORMAL;

		case 0x4A:
			return PrinterRibbonStatusType.NEAR_END;

		case 0x4D:
			return PrinterRibbonStatusType.NORMAL;

		case 0x4E:
			return PrinterRibbonStatusType.NEAR_END;

		case 0x4F:
			return PrinterRibbonStatusType.NORMAL;

		case 0x50:
			return PrinterRibbonStatusType.NEAR_END;

		case 0x53:
			return PrinterRibbonStatusType.NORMAL;

		case 0x54:
			return PrinterRibbonStatusType.NEAR_END;

		case 0x55:
			return PrinterRibbonStatusType.NORMAL;

		case 0x56:
			return PrinterRibbonStatusType.NEAR_END;

		case 0x61:
		case 0x62:
		case 0x63:
			return PrinterRibbonStatusType.NORMAL;

		// Only the error code 0x64 reports an exhausted ribbon.
		case 0x64:
			return PrinterRibbonStatusType.END;

		case 0x65:
		case 0x66:
		case 0x67:
		case 0x68:
		case 0x69:
		case 0x6A:
		case 0x6B:
		case 0x6C:
		case 0x6D:
		case 0x6F:
		case 0x70:
		case 0x71:
			return PrinterRibbonStatusType.NORMAL;

		default:
			throw new IllegalArgumentException();
		}

	}

	protected PrinterBatteryStatusType getBatteryStatus(byte[] rawData) throws IllegalArgumentException {

		// Battery state is carried by which range a group belongs to. Online groups 0x21–0x2F/0x40
		// and offline 0x35–0x38 mean NEAR_END, while 0x30–0x33 and the 0x41–0x56 groups mean
		// NORMAL. For example, 0x21 and 0x41 are both idle with an empty buffer, but only 0x21 has
		// a low battery.
		switch (this.getStatusCode(rawData)) {
		case 0x21:
		case 0x22:
		case 0x23:
		case 0x24:
			return PrinterBatteryStatusType.NEAR_END;

		case 0x25:
		case 0x26:
		case 0x27:
		case 0x28:
			return PrinterBatteryStatusType.NEAR_END;

		case 0x29:
		case 0x2A:
		case 0x2B:
		case 0x2C:
			return PrinterBatteryStatusType.NEAR_END;

		case 0x2D:
		case 0x2E:
		case 0x2F:
		case 0x40:
			return PrinterBatteryStatusType.NEAR_END;

		case 0x30:
		case 0x31:
		case 0x32:
		case 0x33:
			return PrinterBatteryStatusType.NORMAL;

		case 0x35:
		case 0x36:
		case 0x37:
		case 0x38:
			return PrinterBatteryStatusType.NEAR_END;

		case 0x41:
		case 0x42:
		case 0x43:
		case 0x44:
			return PrinterBatteryStatusType.NORMAL;

		case 0x47:
		case 0x48:
		case 0x49:
		case 0x4A:
			return PrinterBatteryStatusType.NORMAL;

		case 0x4D:
		case 0x4E:
		case 0x4F:
		case 0x50:
			return PrinterBatteryStatusType.NORMAL;

		case 0x53:
		case 0x54:
		case 0x55:
		case 0x56:
			return PrinterBatteryStatusType.NORMAL;

		case 0x61:
		case 0x62:
		case 0x63:
		case 0x64:
		case 0x65:
		case 0x66:
		case 0x67:
		case 0x68:
		case 0x69:
		case 0x6A:
		case 0x6B:
		case 0x6C:
		case 0x6D:
		case 0x6F:
		case 0x70:
			return PrinterBatteryStatusType.NORMAL;

		case 0x71:
			// 0x71 is the only code that reports a battery error, and it matches ERROR_BATTERY in
			// getDetailStatus.
			return PrinterBatteryStatusType.ERROR;

		default:
			throw new IllegalArgumentException();
		}

	}

	protected String getJobIdNumber(byte[] rawData) throws IllegalArgumentException {

		if (rawData == null) {
			throw new IllegalArgumentException();
		}

		// Only the first two bytes are decoded, so any longer array passes this check.
		if (rawData.length < 2) {
			throw new IllegalArgumentException();
		}

		try {
			return new String(rawData, 0, 2, "US-ASCII");
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// The encoding failure is rethrown as IllegalArgumentException, the one exception type
			// every caller in this class catches.
			throw new IllegalArgumentException(e);
		}

	}

	protected int getStatusCode(byte[] rawData) {

		if (rawData == null) {
			throw new IllegalArgumentException();
		}

		// Index 2 exists only when the length is at least 3.
		if (rawData.length <= 2) {
			throw new IllegalArgumentException();
		}

		// The status code is the third byte of the raw data
		return rawData[2];

	}

	protected int getRemainingQuantity(byte[] rawData) throws IllegalArgumentException {

		if (rawData == null) {
			throw new IllegalArgumentException();
		}

		// Bytes 3 through 8 must all exist, so at least nine bytes are required.
		if (rawData.length < 9) {
			throw new IllegalArgumentException();
		}

		int value;

		try {

			// Six ASCII digits following the status code
			value = Integer.parseInt(new String(rawData, 3, 6, "US-ASCII"));

			if (value < 0) {
				throw new IllegalArgumentException();
			}

			return value;

		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
		catch (NumberFormatException e) {
			// NumberFormatException is wrapped so callers see the same exception type as the other
			// checks, with the parse failure kept as the cause.
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}

	}

}
