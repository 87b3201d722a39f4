/*
 * Holds EMV tag data converted from entries of 2-byte tag, 1-byte length and value into entries
 * where a tag starting with 00 keeps only its second byte. It also holds a card-brand letter taken
 * from tag 0084. The parsing constructor does the conversion, while SetTLVs stores bytes as given.
 * The object crosses process boundaries as a Parcelable whose three fields travel inside a Bundle.
 */
package pelvatia.kdc.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class KPOSEMVTagList implements Parcelable
{
	short _tlvsLength;
	byte[] _tlvs;
	char _cardBrand;
	
	public KPOSEMVTagList(byte[] Src, short len)
	{
		_cardBrand = 'M';
		ProcessTLVs(Src, len);
	}

	public KPOSEMVTagList()
	{
		_tlvsLength = 0;
		_tlvs = null;
		_cardBrand = 'M';
	}

	protected KPOSEMVTagList(Parcel in)
	{
		readFromParcel(in);
	}

	/**
	 * Copies the first len bytes unchanged, without dropping 00 tag bytes or updating the brand; a
	 * len of 0 or less keeps the previous contents.
	 */
	public void SetTLVs(byte[] Src, short len)
	{
		if (len > 0)
		{
			_tlvs = new byte[len];
			System.arraycopy(Src, 0, _tlvs, 0, len);
			_tlvsLength = len;
		}
	}

	// Parse response data for EMV kernel tags, dropping the leading 00 of tags 00xx
	// Sets _cardBrand: 'V' or 'C' for recognised AIDs in tag 0084, otherwise 'M'
	private void ProcessTLVs(byte[] Src, short len)
	{
		if (Src != null && len != 0)
		{
			try
			{
				int index1 = 0;
				int index2 = 0;
				int numTagZeros = 0;
				int tmpLength = 0;
	
				// Count tags starting with 00
				while (index1 < len)
				{
					if (Src[index1] == (byte) 0x00)
					{
						numTagZeros++;
					}
					// Each entry is two tag bytes, one length byte and the value, so the next
					// entry starts tmpLength + 3 bytes further on.
					tmpLength = Src[index1 + 2] & 0xFF;
	
					// Tag 0084 determines the card brand
					if (Src[index1] == (byte) 0x00 && (Src[index1 + 1] & 0xFF) == 0x84)
					{
						calculateCardBrand(Src, index1 + 3, tmpLength);
					}
	
					index1 = index1 + tmpLength + 3;
				}
	
				// The output is one byte shorter for each 00-led tag; e.g. 00 84 02 AA BB 9F 02 01
				// CC (9 bytes) has one such tag and becomes 84 02 AA BB 9F 02 01 CC (8 bytes).
				_tlvs = new byte[(_tlvsLength = (short) (len - numTagZeros))];
	
				// Copy tags, removing the leading 00
				index1 = 0;
				index2 = 0;
				while (index1 < len)
				{
					if (Src[index1] == (byte) 0x00)
					{
						_tlvs[index2++] = (byte) (Src[++index1]);
					}
					else
					{
						_tlvs[index2++] = (byte) (Src[index1++]);
						_tlvs[index2++] = (byte) (Src[index1]);
					}
					tmpLength = Src[index1 + 1] & 0xFF;
					_tlvs[index2++] = (byte) (tmpLength);
					index1 = index1 + 2;
					System.arraycopy(Src, index1, _tlvs, index2, tmpLength);
					index1 = index1 + tmpLength;
					index2 = index2 + tmpLength;
				}
			}
			catch (Exception e)
			{
				// A length that runs past the end of Src ends in an out-of-bounds exception, which
				// leaves no TLVs; a brand already set from tag 0084 is kept.
				e.printStackTrace();
				_tlvs = null;
				_tlvsLength = 0;
			}
		}
	}

	// Determine the card brand from the AID bytes
	private void calculateCardBrand(byte[] Src, int index, int len)
	{
		// At least 5 bytes of data are needed

		if (len < 5) return;

		// Only the leading 5 or 6 bytes are compared, so any longer AID with a matching prefix
		// gets the same letter; when there are several 0084 tags, the last one decides.
		try
		{
			// AID A0 00 00 00 03
			if ((Src[index] & 0xFF) == 0xA0 && Src[index + 1] == 0x00
					&& Src[index + 2] == 0x00 && Src[index + 3] == 0x00
					&& Src[index + 4] == 0x03)
			{
				_cardBrand = 'V';
			}
			// AID D4 10 00 00 01 10
			else if ((Src[index] & 0xFF) == 0xD4 && Src[index + 1] == 0x10
					&& Src[index + 2] == 0x00 && Src[index + 3] == 0x00
					&& Src[index + 4] == 0x01 && Src[index + 5] == 0x10)
			{
				_cardBrand = 'V';
			}
			// AID A0 00 00 03 33
			else if ((Src[index] & 0xFF) == 0xA0 && Src[index + 1] == 0x00
					&& Src[index + 2] == 0x00 && Src[index + 3] == 0x03
					&& Src[index + 4] == 0x33)
			{
				_cardBrand = 'C';
			}
			else
			{
				_cardBrand = 'M';
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			_cardBrand = 'M';
		}
	}
	
	public byte[] GetTLVs()
	{
		return _tlvs;
	}
	
	public short GetLength()
	{
		return _tlvsLength;
	}
	
	public char GetICCardBrand()
	{
		return _cardBrand;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	private void readFromParcel(Parcel in)
	{
		// Reads the Bundle written by writeToParcel, so the keys must match the ones used there; a
		// missing key yields 0, null or the zero char.
		Bundle bundle = in.readBundle(getClass().getClassLoader());

		this._tlvsLength = bundle.getShort("_tlvsLength");
		this._tlvs = bundle.getByteArray("_tlvs");
		this._cardBrand = bundle.getChar("_cardBrand");
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Starts a new Bundle for this object's state.
		Bundle bundle = new Bundle();

		bundle.putShort("_tlvsLength", this._tlvsLength);
		bundle.putByteArray("_tlvs", this._tlvs);
		bundle.putChar("_cardBrand", this._cardBrand);

		dest.writeBundle(bundle);
	}

	public static final Creator<KPOSEMVTagList> CREATOR = new Creator<KPOSEMVTagList>()
	{
		@Override
		public KPOSEMVTagList createFromParcel(Parcel in)
		{
			return new KPOSEMVTagList(in);
		}

		@Override
		public KPOSEMVTagList[] newArray(int size)
		{
			return new KPOSEMVTagList[size];
		}
	};
}
