/*
 * Turns a printer status reply into the five views that PrinterStatus3 declares: online state,
 * detail, buffer, ribbon and battery. Each override passes the raw bytes to the inherited
 * getStatusCode and switches on the integer it returns, so all five read the same code and share
 * no state, and they can be called in any order. All five switches accept the same 29 codes, and
 * any other code makes each method throw IllegalArgumentException. The codes form nine error
 * codes, four offline codes and four runs of four online codes.
 */
package jp.co.telrinia.android.printer;

class PrinterStatus3Lapin extends PrinterStatus3 {

    @Override
    protected PrinterOnlineStatusType getOnlineStatus(byte[] status) throws IllegalArgumentException {
        // Reduces each code to one of three states. The 16 online codes are four runs of four
        // consecutive values, which getDetailStatus splits into idle, printing, waiting and
        // editing.
        switch (getStatusCode(status)) {
            case 97:
            case 107:
            case 113:
            case 99:
            case 100:
                return PrinterOnlineStatusType.ERROR;
            case 48:
            case 49:
            case 50:
            case 51:
                return PrinterOnlineStatusType.OFFLINE;
            case 65:
            case 66:
            case 67:
            case 68:
            case 71:
            case 72:
            case 73:
            case 74:
            case 77:
            case 78:
            case 79:
            case 80:
            case 83:
            case 84:
            case 85:
            case 86:
                return PrinterOnlineStatusType.ONLINE;
            case 102:
            case 103:
            case 104:
            case 105:
                return PrinterOnlineStatusType.ERROR;
            default:
                // An unknown code throws with no message instead of returning a fallback, so
                // callers must handle IllegalArgumentException.
                throw new IllegalArgumentException();
        }
    }

    @Override
    protected PrinterDetailStatusType getDetailStatus(byte[] status) throws IllegalArgumentException {
        // Each error code gets its own reason. Each run of four codes shares one type because the
        // position inside the run carries the buffer and battery flags that the methods below
        // read.
        switch (getStatusCode(status)) {
            case 97:
                return PrinterDetailStatusType.ERROR_BUFFER_FULL;
            case 107:
                return PrinterDetailStatusType.ERROR_OTHER;
            case 113:
                return PrinterDetailStatusType.ERROR_HEAD_HEATING_PROTECTION;
            case 99:
                return PrinterDetailStatusType.ERROR_PAPER_END;
            case 100:
                return PrinterDetailStatusType.ERROR_BATTERY;
            case 48:
            case 49:
            case 50:
            case 51:
                return PrinterDetailStatusType.OFFLINE;
            case 65:
            case 66:
            case 67:
            case 68:
                return PrinterDetailStatusType.ONLINE_IDLE;
            case 71:
            case 72:
            case 73:
            case 74:
                return PrinterDetailStatusType.ONLINE_PRINTING;
            case 77:
            case 78:
            case 79:
            case 80:
                return PrinterDetailStatusType.ONLINE_WAITING;
            case 83:
            case 84:
            case 85:
            case 86:
                return PrinterDetailStatusType.ONLINE_EDITING;
            case 102:
                return PrinterDetailStatusType.ERROR_SENSOR;
            case 103:
                return PrinterDetailStatusType.ERROR_HEAD;
            case 104:
                return PrinterDetailStatusType.ERROR_COVER_OPEN;
            case 105:
                return PrinterDetailStatusType.ERROR_MEMORY_FULL;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    protected PrinterBufferStatusType getBufferStatus(byte[] status) throws IllegalArgumentException {
        // Inside each run of four, the upper pair reports NEAR_FULL. For example, 50 and 51 are
        // near full while 48 and 49 are normal, and 67 and 68 differ from 65 and 66 the same way.
        // Among the error codes only 97 gives FULL, which matches ERROR_BUFFER_FULL in
        // getDetailStatus.
        switch (getStatusCode(status)) {
            case 97:
                return PrinterBufferStatusType.FULL;
            case 107:
            case 113:
            case 99:
            case 100:
                return PrinterBufferStatusType.NORMAL;
            case 48:
            case 49:
            case 65:
            case 66:
            case 71:
            case 72:
            case 77:
            case 78:
            case 83:
            case 84:
                return PrinterBufferStatusType.NORMAL;
            case 50:
            case 51:
            case 67:
            case 68:
            case 73:
            case 74:
            case 79:
            case 80:
            case 85:
            case 86:
                return PrinterBufferStatusType.NEAR_FULL;
            case 102:
            case 103:
            case 104:
            case 105:
                return PrinterBufferStatusType.NORMAL;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    protected PrinterRibbonStatusType getRibbonStatus(byte[] status) throws IllegalArgumentException {
        // Every accepted code gives NORMAL. The codes are still listed so that an unknown code
        // throws here, as it does in the other methods, instead of passing as normal.
        switch (getStatusCode(status)) {
            case 97:
            case 107:
            case 113:
            case 99:
            case 100:
            case 48:
            case 49:
            case 50:
            case 51:
            case 65:
            case 66:
            case 67:
            case 68:
            case 71:
            case 72:
            case 73:
            case 74:
            case 77:
            case 78:
            case 79:
            case 80:
            case 83:
            case 84:
            case 85:
            case 86:
            case 102:
            case 103:
            case 104:
            case 105:
                return PrinterRibbonStatusType.NORMAL;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    protected PrinterBatteryStatusType getBatteryStatus(byte[] status) throws IllegalArgumentException {
        // Inside each run of four, the second and fourth codes report NEAR_END. For example, 49
        // and 51 are near end while 48 and 50 are normal, so, read together with getBufferStatus,
        // 51 means buffer near full and battery near end. Only 100, which getDetailStatus reports
        // as ERROR_BATTERY, gives ERROR.
        switch (getStatusCode(status)) {
            case 97:
            case 107:
            case 113:
            case 99:
                return PrinterBatteryStatusType.NORMAL;
            case 100:
                return PrinterBatteryStatusType.ERROR;
            case 48:
            case 50:
            case 65:
            case 67:
            case 71:
            case 73:
            case 77:
            case 79:
            case 83:
            case 85:
                return PrinterBatteryStatusType.NORMAL;
            case 49:
            case 51:
            case 66:
            case 68:
            case 72:
            case 74:
            case 78:
            case 80:
            case 84:
            case 86:
                return PrinterBatteryStatusType.NEAR_END;
            // The four error codes from 102 to 105 are not about power, so they report a normal
            // battery, just as they report a normal buffer in getBufferStatus.
            case 102:
            case 103:
            case 104:
            case 105:
                return PrinterBatteryStatusType.NORMAL;
            default:
                throw new IllegalArgumentException();
        }
    }
}
