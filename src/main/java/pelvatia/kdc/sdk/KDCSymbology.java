/*
 * Holds a scanner's symbology-enable settings as 8 bytes and maps KDCConstants.Symbology values to
 * bits in them. The constructors store the raw bytes reversed within each 4-byte group and pick a
 * bit layout: the C layout (2D, using GetBitC) or the L layout (using GetBitL), which also fixes
 * the list of available symbologies. IsEnabled and Enable read and write single bits, except for
 * the OCR fonts, which share a 3-bit field in byte 7, and MRZ, whose bit in byte 7 depends on the
 * model architecture; both take effect only when the MRZ mode allows them. GetCommand writes the
 * bytes back in raw order as an uppercase hex string.
 */
package pelvatia.kdc.sdk;

import java.util.ArrayList;
import java.util.Locale;

public class KDCSymbology implements Cloneable {
    private final String TAG = "KDCSymbology";
    /**
     * Index 0 holds raw[3] and index 3 holds raw[0], and indices 4 to 7 likewise reverse
     * raw[4..7], so bit numbers 0 to 7 fall in raw[3], 8 to 15 in raw[2], and so on.
     */
    private byte[] _baDSymbology = new byte[8];
    private boolean _isSymbology2D;
    private boolean _isNewArchitectureModel;
    private ArrayList<KDCConstants.Symbology> _symbologies = new ArrayList<>();
    /**
     * Stays MRZ_MODE_NONE in the one-argument constructor, so there IsEnabled reports OCR fonts
     * and MRZ as off and Enable leaves them unchanged.
     */
    private KDCConstants.MRZMode _mrzMode = KDCConstants.MRZMode.MRZ_MODE_NONE;

    /**
     * The raw length picks the layout: 8 or more bytes select the C layout, while fewer bytes or
     * null select the L layout with the upper four bytes zeroed; bytes past index 7 are ignored.
     */
    KDCSymbology(byte[] raw) {
        if (raw != null && raw.length >= 4) {
            _baDSymbology[0] = raw[3];
            _baDSymbology[1] = raw[2];
            _baDSymbology[2] = raw[1];
            _baDSymbology[3] = raw[0];

            if(raw.length >= 8){
                _baDSymbology[4] = raw[7];
                _baDSymbology[5] = raw[6];
                _baDSymbology[6] = raw[5];
                _baDSymbology[7] = raw[4];

                // With _mrzMode still at NONE, InitBitsForC removes every OCR entry and MRZ from
                // the available list.
                InitBitsForC();
            }else{
                _baDSymbology[4] = 0;
                _baDSymbology[5] = 0;
                _baDSymbology[6] = 0;
                _baDSymbology[7] = 0;

                InitBitsForL();
            }
        } else {
            _baDSymbology[0] = 0;
            _baDSymbology[1] = 0;
            _baDSymbology[2] = 0;
            _baDSymbology[3] = 0;
            _baDSymbology[4] = 0;
            _baDSymbology[5] = 0;
            _baDSymbology[6] = 0;
            _baDSymbology[7] = 0;

            InitBitsForL();
        }
    }

    /**
     * Here the model decides the layout, not the raw length: IsModel2D selects C, and a null or
     * non-2D model selects L even when raw has 8 bytes.
     */
    KDCSymbology(byte[] raw, KDCDeviceInfo m, KDCConstants.MRZMode mrzMode) {
        if (raw != null && raw.length >= 4) {
            _baDSymbology[0] = raw[3];
            _baDSymbology[1] = raw[2];
            _baDSymbology[2] = raw[1];
            _baDSymbology[3] = raw[0];

            if(raw.length >= 8){
                _baDSymbology[4] = raw[7];
                _baDSymbology[5] = raw[6];
                _baDSymbology[6] = raw[5];
                _baDSymbology[7] = raw[4];
            }else{
                _baDSymbology[4] = 0;
                _baDSymbology[5] = 0;
                _baDSymbology[6] = 0;
                _baDSymbology[7] = 0;
            }
        } else {
            _baDSymbology[0] = 0;
            _baDSymbology[1] = 0;
            _baDSymbology[2] = 0;
            _baDSymbology[3] = 0;
            _baDSymbology[4] = 0;
            _baDSymbology[5] = 0;
            _baDSymbology[6] = 0;
            _baDSymbology[7] = 0;
        }

        // _mrzMode and _isNewArchitectureModel are set before InitBitsForC runs, because it
        // filters the available list by mode.
        _mrzMode = mrzMode == null ? KDCConstants.MRZMode.MRZ_MODE_NONE : mrzMode;
        _isNewArchitectureModel = (m != null && m.IsNewArchitectureModel());

        if (m != null && m.IsModel2D())
            InitBitsForC();
        else
            InitBitsForL();
    }

    private void InitBitsForC() {
        _symbologies = KDCConstants.Symbology.GetAllSymbologiesBitC();
        _isSymbology2D = true;

        // OCR_MRZ keeps all OCR fonts and MRZ; OCR keeps the fonts and drops MRZ; MRZ keeps MRZ
        // and drops the fonts; any other mode drops both.
        if(_mrzMode != KDCConstants.MRZMode.MRZ_MODE_OCR_MRZ){
            if(_mrzMode != KDCConstants.MRZMode.MRZ_MODE_OCR){
                _symbologies.remove(KDCConstants.Symbology.OCR_OFF);
                _symbologies.remove(KDCConstants.Symbology.OCR_A);
                _symbologies.remove(KDCConstants.Symbology.OCR_B);
                _symbologies.remove(KDCConstants.Symbology.OCR_US_CURRENCY);
                _symbologies.remove(KDCConstants.Symbology.OCR_MICR_E13B);
                _symbologies.remove(KDCConstants.Symbology.OCR_SEMI_FONT);
            }

            if(_mrzMode != KDCConstants.MRZMode.MRZ_MODE_MRZ){
                _symbologies.remove(KDCConstants.Symbology.MRZ);
            }
        }
    }

    /**
     * The L layout applies no OCR or MRZ filtering, so the full list from GetAllSymbologiesBitL is
     * used.
     */
    private void InitBitsForL() {
        _symbologies = KDCConstants.Symbology.GetAllSymbologiesBitL();
        _isSymbology2D = false;
    }

    /**
     * Emits bytes 3 to 0 so the text follows raw order, e.g. raw {0x11,0x22,0x33,0x44} is stored
     * as {0x44,0x33,0x22,0x11} and emitted as the hex of 0x11, 0x22, 0x33, 0x44; only 2D models
     * get '#' and the second group.
     */
    String GetCommand(KDCDeviceInfo m) {
        StringBuilder sb = new StringBuilder();
        sb.append(KDCConverter.ToHexString(_baDSymbology[3]));
        sb.append(KDCConverter.ToHexString(_baDSymbology[2]));
        sb.append(KDCConverter.ToHexString(_baDSymbology[1]));
        sb.append(KDCConverter.ToHexString(_baDSymbology[0]));

        if(m != null && m.IsModel2D()){
            sb.append("#");
            sb.append(KDCConverter.ToHexString(_baDSymbology[7]));
            sb.append(KDCConverter.ToHexString(_baDSymbology[6]));
            sb.append(KDCConverter.ToHexString(_baDSymbology[5]));
            sb.append(KDCConverter.ToHexString(_baDSymbology[4]));
        }

        return sb.toString().toUpperCase(Locale.US);
    }

    /**
     * Returns the internal array itself, so writes by the caller change this object, and the bytes
     * are in the reversed stored order, not raw order.
     */
    byte[] GetBytes() {
        return _baDSymbology;
    }

    /**
     * Filters the available symbologies by GetType, whether or not they are enabled.
     */
    ArrayList<KDCConstants.Symbology> getSymbologyListByType(int type) {
        ArrayList<KDCConstants.Symbology> typeList = new ArrayList<>();
        for (KDCConstants.Symbology obj : _symbologies) {
            if (obj.GetType() == type)
                typeList.add(obj);
        }
        return typeList;
    }

    @SuppressWarnings("unused")
    public boolean IsEnabled(KDCConstants.Symbology target) {
        int byteIndex;
        int transformed;

        switch(target){
            case OCR_OFF:
            case OCR_A:
            case OCR_B:
            case OCR_US_CURRENCY:
            case OCR_MICR_E13B:
            case OCR_SEMI_FONT:
                if(_mrzMode == KDCConstants.MRZMode.MRZ_MODE_OCR ||
                        _mrzMode == KDCConstants.MRZMode.MRZ_MODE_OCR_MRZ){
                    // The low 3 bits of byte 7 hold the selected OCR font
                    int selectedOCR = _baDSymbology[7] & (byte)0x07;

                    // Only one font can report as enabled, e.g. a byte 7 of 0x42 gives selectedOCR
                    // 2 and only OCR_B returns true; the values 6 and 7 match no font.
                    if(selectedOCR == 0x00 && target == KDCConstants.Symbology.OCR_OFF ||
                            selectedOCR == 0x01 && target == KDCConstants.Symbology.OCR_A ||
                            selectedOCR == 0x02 && target == KDCConstants.Symbology.OCR_B ||
                            selectedOCR == 0x03 && target == KDCConstants.Symbology.OCR_US_CURRENCY ||
                            selectedOCR == 0x04 && target == KDCConstants.Symbology.OCR_MICR_E13B ||
                            selectedOCR == 0x05 && target == KDCConstants.Symbology.OCR_SEMI_FONT)
                        return true;
                }

                return false;
            case MRZ:
                // MRZ is bit 0x40 of byte 7 on new-architecture models and bit 0x01 otherwise.
                byte targetPosition = _isNewArchitectureModel ? (byte)64 : (byte)1;

                if(_mrzMode == KDCConstants.MRZMode.MRZ_MODE_MRZ ||
                        _mrzMode == KDCConstants.MRZMode.MRZ_MODE_OCR_MRZ)
                    return (targetPosition & _baDSymbology[7]) > 0;
                else
                    return false;
            default:
                if (_isSymbology2D)
                    byteIndex = target.GetBitC();
                else
                    byteIndex = target.GetBitL();

                // Integer division selects the byte, e.g. bit number 13 falls in _baDSymbology[1];
                // for -1 the result is 0, but the -1 check below short-circuits before any read.
                transformed = (int) (byteIndex / 8);

                return byteIndex != -1 && (KDCConverter.ByteToUnsignedInt((byte) (_baDSymbology[transformed] & KDCConverter.MakeByteFromBitNumber(byteIndex))) > 0);
        }
    }

    @SuppressWarnings("unused")
    public void Enable(KDCConstants.Symbology target, boolean enable) {
        int targetPosition;
        int byteIndex;
        int transformed;

        switch(target){
            case OCR_OFF:
            case OCR_A:
            case OCR_B:
            case OCR_US_CURRENCY:
            case OCR_MICR_E13B:
            case OCR_SEMI_FONT:
                if(_mrzMode == KDCConstants.MRZMode.MRZ_MODE_OCR ||
                        _mrzMode == KDCConstants.MRZMode.MRZ_MODE_OCR_MRZ){
                    if(enable == true){
                        // Enabling a font clears the 3-bit field and then writes that font's code,
                        // and OCR_OFF leaves the field at 0; passing false changes nothing,
                        // because the field holds one font rather than separate bits.
                        _baDSymbology[7] &= (byte)0xF8;

                        if(target == KDCConstants.Symbology.OCR_A)
                            _baDSymbology[7] |= (byte)0x01;
                        else if(target == KDCConstants.Symbology.OCR_B)
                            _baDSymbology[7] |= (byte)0x02;
                        else if(target == KDCConstants.Symbology.OCR_US_CURRENCY)
                            _baDSymbology[7] |= (byte)0x03;
                        else if(target == KDCConstants.Symbology.OCR_MICR_E13B)
                            _baDSymbology[7] |= (byte)0x04;
                        else if(target == KDCConstants.Symbology.OCR_SEMI_FONT)
                            _baDSymbology[7] |= (byte)0x05;
                    }
                }
                break;
            case MRZ:
                targetPosition = _isNewArchitectureModel ? 64 : 1;

                if(_mrzMode == KDCConstants.MRZMode.MRZ_MODE_MRZ ||
                        _mrzMode == KDCConstants.MRZMode.MRZ_MODE_OCR_MRZ){
                    if (enable) {
                        _baDSymbology[7] |= targetPosition;
                    } else {
                        // The cast after ~ keeps only the low byte, e.g. ~64 becomes 0xBF, which
                        // clears just that bit.
                        _baDSymbology[7] &= (byte) (~targetPosition);
                    }
                }
                break;
            default:
                if (_isSymbology2D) {
                    byteIndex = target.GetBitC();
                } else {
                    byteIndex = target.GetBitL();
                }

                transformed = (int) (byteIndex / 8);

                // Symbologies without a bit in the current layout report -1 and are left
                // unchanged.
                if(byteIndex != -1) {
                    if (enable)
                        _baDSymbology[transformed] |= (byte) KDCConverter.MakeByteFromBitNumber(byteIndex);
                    else
                        _baDSymbology[transformed] &= (byte) (~KDCConverter.MakeByteFromBitNumber(byteIndex));
                }
                break;
        }
    }

    /**
     * Returns the internal list, so changes made by the caller alter what this object reports.
     */
    public ArrayList<KDCConstants.Symbology> GetAvailableSymbologies() {
        return _symbologies;
    }

    @SuppressWarnings("unused")
    public ArrayList<KDCConstants.Symbology> GetSelectedSymbologies() {
        // Each available symbology is checked with IsEnabled, so entries removed for the MRZ mode
        // never appear.
        ArrayList<KDCConstants.Symbology> selectedList = new ArrayList<>();
        for (KDCConstants.Symbology one : _symbologies) {
            if (IsEnabled(one))
                selectedList.add(one);
        }
        return selectedList;
    }

    @Override
    public KDCSymbology clone() throws CloneNotSupportedException
    {
        // super.clone copies fields shallowly, so the byte array is replaced with a copy to keep
        // the two objects' settings independent.
        KDCSymbology newSymbology = (KDCSymbology) super.clone();
        newSymbology._baDSymbology = new byte[8];
        System.arraycopy(this._baDSymbology, 0, newSymbology._baDSymbology, 0, _baDSymbology.length);
        newSymbology._mrzMode = _mrzMode;
        newSymbology._isSymbology2D = _isSymbology2D;
        newSymbology._isNewArchitectureModel = _isNewArchitectureModel;

        // Rebuilding reassigns _symbologies from the Symbology list methods instead of keeping the
        // reference that super.clone copied; the mode and flags are set first because InitBitsForC
        // filters by mode.
        if(_isSymbology2D)
            newSymbology.InitBitsForC();
        else
            newSymbology.InitBitsForL();

        return newSymbology;
    }
}
