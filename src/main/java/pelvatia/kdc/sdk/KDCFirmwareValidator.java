/*
 * Reads a firmware file made of a 128-byte header followed by the binary body. Header fields sit
 * at fixed offsets: a 24-byte signature, the type, version and build strings, a 4-byte length and
 * a 4-byte CRC, with the numbers stored little-endian. validate accepts a file only when the
 * signature starts with the expected marker and a CRC16 of the body equals the stored CRC.
 */
package pelvatia.kdc.sdk;

public class KDCFirmwareValidator {
    private final static String SIGNATURE = "$$KOAM$BIN$$";
    private final static int HEADER_SIZE = 128;

    private final static int SIGNATURE_OFFSET = 0;
    private final static int SIGNATURE_SIZE = 24;
    private final static int TYPE_OFFSET = 24;
    private final static int TYPE_SIZE = 12;
    private final static int VERSION_OFFSET = 36;
    private final static int VERSION_SIZE = 24;
    private final static int BUILD_OFFSET = 60;
    private final static int BUILD_SIZE = 12;
    private final static int LENGTH_OFFSET = 72;
    private final static int LENGTH_SIZE = 4;
    private final static int CRC_OFFSET = 124;
    private final static int CRC_SIZE = 4;

    private static int toInt32(byte[] array) {
        // Little-endian, so bytes 0x34 0x12 0x00 0x00 give 0x1234.
        return (array[0] & 0xFF) + ((array[1] & 0xFF) << 8) + ((array[2] & 0xFF) << 16) + ((array[3] & 0xFF) << 24);
    }

    String getSignature(byte[] fw) {
        byte[] array = new byte[SIGNATURE_SIZE];
        System.arraycopy(fw, SIGNATURE_OFFSET, array, 0, SIGNATURE_SIZE);

        return new String(array).trim();
    }

    public String GetType(byte[] fw) {
        byte[] array = null;

        // Checks the length against the next field's offset, which equals this field's offset plus
        // its size, so the copy stays in bounds; null or shorter input returns null.
        if(fw != null && fw.length >= VERSION_OFFSET) {
            array = new byte[TYPE_SIZE];
            System.arraycopy(fw, TYPE_OFFSET, array, 0, TYPE_SIZE);
        }

        if(array != null) {
            // trim also strips NUL padding, since it removes all leading and trailing characters
            // at or below a space.
            return new String(array).trim();
        } else {
            return null;
        }
    }

    public String GetVersion(byte[] fw) {
        byte[] array = null;

        if(fw != null && fw.length >= BUILD_OFFSET) {
            array = new byte[VERSION_SIZE];
            System.arraycopy(fw, VERSION_OFFSET, array, 0, VERSION_SIZE);
        }

        if(array != null) {
            return new String(array).trim();
        } else {
            return null;
        }
    }

    public String GetBuildVersion(byte[] fw) {
        byte[] array = null;

        if(fw != null && fw.length >= LENGTH_OFFSET) {
            array = new byte[BUILD_SIZE];
            System.arraycopy(fw, BUILD_OFFSET, array, 0, BUILD_SIZE);
        }

        if(array != null) {
            return new String(array).trim();
        } else {
            return null;
        }
    }

    /**
     * There is no length check here, so the caller must pass at least 76 bytes.
     */
    int getLength(byte[] fw) {
        byte[] array = new byte[LENGTH_SIZE];
        System.arraycopy(fw, LENGTH_OFFSET, array, 0, LENGTH_SIZE);

        return toInt32(array);
    }

    int getCRC(byte[] fw) {
        byte[] array = new byte[CRC_SIZE];
        System.arraycopy(fw, CRC_OFFSET, array, 0, CRC_SIZE);

        return toInt32(array);
    }

    byte[] getFirmware(byte[] fw) {
        // Needs at least 128 bytes, which validate guarantees by rejecting anything not longer
        // than the header.
        byte[] binary = new byte[fw.length - HEADER_SIZE];
        System.arraycopy(fw, HEADER_SIZE, binary, 0, binary.length);

        return binary;
    }

    public boolean validate(byte[] fw) {
        if(fw == null || fw.length <= HEADER_SIZE)
            return false;

        byte[] firmware = getFirmware(fw);
        String signature = getSignature(fw);
        // Only the low 16 bits of the stored CRC take part in the comparison, since CalculateCRC16
        // yields a short.
        short crc = (short)(getCRC(fw));

        if(!signature.startsWith(SIGNATURE))
            return false;

        short crc16 = KDCUtils.CalculateCRC16(firmware, firmware.length);

        return crc16 == crc;
    }
}
