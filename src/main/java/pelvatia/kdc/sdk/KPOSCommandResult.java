/*
 * Reads a response frame of at least 14 bytes: a 2-byte total length at offsets 2–3, a 2-byte
 * result code at offsets 10–11 and data from offset 12.
 */
package pelvatia.kdc.sdk;

class KPOSCommandResult extends KDCCommandResult
{
	private static final int RESP_MSG_MIN_LENGTH = 14;

	KPOSCommandResult(KPOSCommand command)
	{
		super(command);
	}

	int getResultCode()
	{
		if (this._rawResult != null)
		{
			if (this._rawResult.length >= RESP_MSG_MIN_LENGTH)
			{
    			byte result[] = new byte[] {this._rawResult[10],
                        this._rawResult[11]};

    			return (int) KDCConverter.ToInt(result);
			}
			// A response too short to hold a result code gives 4; a missing response gives 1.
			return 4;
		}
		return 1;
	}

	int getResponseDataLength()
	{
		if (this._rawResult != null)
		{
			if (this._rawResult.length >= RESP_MSG_MIN_LENGTH)
			{
    			byte result[] = new byte[] {this._rawResult[2],
                        this._rawResult[3]};

                // E.g. a length field of 20 gives 6 data bytes, which getResponseData copies from
                // offsets 12 to 17; a length field under 14 gives 0.
                return Math.max(0, KDCConverter.ToInt(result) - RESP_MSG_MIN_LENGTH);
			}
			return 0;
		}
		return 0;
	}

	byte[] getResponseData()
	{

		int length = getResponseDataLength();
		if (this._rawResult != null && length > 0){
			byte result[] = new byte[length];
			System.arraycopy(this._rawResult, 12, result, 0, length);
			return result;
		}
		return null;
	}
}
