/*
 * Interprets the fixed 12-byte reply to a download command, held in the inherited raw result.
 * getResultCode turns the two status bytes into an SDK error code. getResponseData returns the
 * payload whose length the reply itself declares, clamped to the buffer.
 */
package pelvatia.kdc.sdk;

import android.util.SparseIntArray;

class KDCDownloadCommandResult extends KDCCommandResult {
    private static final int RESULT_CODE_INDEX = 4;

    private static final int ERROR_SUCCESS = 0x0000;
    private static final int ERROR_RESEND = 0x2001;
    private static final int ERROR_CRC = 0x2002;
    private static final int ERROR_NOT_SUPPORTED = 0x2007;
    private static final int INVALID_PACKET_SIZE = 0x2003;
    private static final int FLASH_WRITE_FAILED = 0x2004;
    private static final int INVALID_TARGET = 0x2005;
    private static final int ERROR_WAIT_DOWNLOAD_DATA = 0x2006;

    /**
     * Keyed by the device status word; a status not listed here falls back to 62976 in
     * getResultCode.
     */
    private static final SparseIntArray mappingTable = new SparseIntArray();

    // device result code -> SDK error code
    static
    {
        mappingTable.put(ERROR_SUCCESS, 0);
        mappingTable.put(ERROR_RESEND, 62981);
        mappingTable.put(ERROR_CRC, 62982);
        mappingTable.put(INVALID_PACKET_SIZE, 62983);
        mappingTable.put(FLASH_WRITE_FAILED, 62984);
        mappingTable.put(INVALID_TARGET, 62985);
        mappingTable.put(ERROR_WAIT_DOWNLOAD_DATA, 62986);
        mappingTable.put(ERROR_NOT_SUPPORTED, 62987);
    }

    KDCDownloadCommandResult(final KDCDownloadCommand request)
    {
        super(request);
    }

    int getResultCode()
    {
        // The checks run in order: no reply gives 62979, a reply of any length other than 12 gives
        // 62980, and only a 12-byte reply is decoded.
        int code = 62976;

        if(_rawResult == null)
        {
            code = 62979;
        }
        else
        {
            if(_rawResult.length != 12)
                code = 62980;
            else
            {
                byte[] bytes = new byte[2];
                bytes[0] = _rawResult[RESULT_CODE_INDEX];
                bytes[1] = _rawResult[RESULT_CODE_INDEX + 1];

                code = mappingTable.get(KDCConverter.ToInt(bytes), 62976);
            }
        }

        return code;
    }

    private int getResponseDataLength()
    {
        int length = 0;

        if(_rawResult != null && _rawResult.length == 12)
        {
            byte[] bytes;

            bytes = new byte[2];
            // Bytes 1 and 2 hold the declared payload length.
            bytes[0] = _rawResult[1];
            bytes[1] = _rawResult[2];
            length = KDCConverter.ToInt(bytes);

            // check validation
            length = Math.max(0, Math.min(length, _rawResult.length - 4));
        }

        return length;
    }

    byte[] getResponseData()
    {
        int length = getResponseDataLength();
        byte[] data = null;

        // Returns null, not an empty array, for a missing reply, a reply of the wrong length or a
        // declared length of zero.
        if(_rawResult != null && length > 0)
        {
            data = new byte[length];
            // The copy starts at index 4, so the first two returned bytes are the same status
            // bytes that getResultCode reads.
            System.arraycopy(_rawResult, 4, data, 0, length);
        }

        return data;
    }
}
