/*
 * Holds what is known about a connected device: serial number, firmware and Bluetooth identity
 * strings, data format, a ModelConfig and a set of feature flags. Feature flags start from the
 * ModelConfig that the serial-number constructor looks up. parseModelFeatureStr can later
 * overwrite them from a comma-separated report and switch the config to KDCEX. Other SDK code
 * fills identity fields through package-private setters, and public getters expose the results.
 * Parcel support writes every field as a fixed-order stream of presence bytes, strings, 0/1 flag
 * bytes and enum ordinals, so writeToParcel and the Parcel constructor must list fields in
 * identical order.
 */
package pelvatia.kdc.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

public class KDCDeviceInfo implements Parcelable {
     private static final String TAG = KDCDeviceInfo.class.getSimpleName();
     private static final String KDC480_MODEL_NAME = "KDC480";
     private static final String KDC485_MODEL_NAME = "KDC485";
     private static final String SKX6PRO_MODEL_NAME = "SKX6PRO";

     /**
      * These are thresholds for the numeric last six serial characters in
      * guessModelNameBySerialNumber; the larger one is checked after the smaller one.
      */
     private static final int NEW_MODEL_START_SN_1 = 100000;
     private static final int NEW_MODEL_START_SN_2 = 600000;

     /**
      * A 10-character serial selects a ModelConfig from its third character, an 11-character
      * serial only marks the new architecture, and any other length is rejected.
      */
     private static final int OLD_ARCHITECTURE_SERIAL_NUMBER_LENGTH = 10;
     private static final int NEW_ARCHITECTURE_SERIAL_NUMBER_LENGTH = 11;

     private String _serialNumber;
     private String _firmwareVersion;
     private String _btName;
     private String _btAddress;
     private String _btFirmware;
     private KDCConstants.DataFormat _dataFormat;
     private KDCConstantsPrivate.KDC.ModelConfig _connectKDC;

     /**
      * This attachment state is set by other SDK code through setters and is kept separate from
      * the isUHF and isMSRIC capability flags.
      */
     private boolean isUHFAttached;
     private boolean isMSRICAttached;
     private boolean isNewArchitecture;
     private boolean isSamePacketFormat;

     /**
      * These serve both as presence markers before nullable strings in the parcel and as the 0/1
      * encoding of every boolean.
      */
     private static final byte NULL = (byte)0x00;
     private static final byte NOT_NULL = (byte)0x01;

     public static final Parcelable.Creator<KDCDeviceInfo> CREATOR
             = new Parcelable.Creator<KDCDeviceInfo>() {
         public KDCDeviceInfo createFromParcel(Parcel in) {
             return new KDCDeviceInfo(in);
         }

         public KDCDeviceInfo[] newArray(int size) {
             return new KDCDeviceInfo[size];
         }
     };

     private static final String STR_FEATURE_DELIMETER = ",";
     /**
      * These are minimum field counts after splitting on the delimiter. Each tier adds the flags
      * listed beside it, and a count between two tiers reads fields only up to the lower tier.
      */
     private static final int MODEL_FEATURE_LENGTH_V1 = 18;   // Model name + 17 features
     private static final int MODEL_FEATURE_LENGTH_V2 = 20;   // Model name + 17 features + BLE + BLE Dongle
     private static final int MODEL_FEATURE_LENGTH_V3 = 23;   // Model name + 17 features + BLE + BLE Dongle + Social Distance + OCR + MRZ
     private static final int MODEL_FEATURE_LENGTH_V4 = 24;   // Model name + 17 features + BLE + BLE Dongle + Social Distance + OCR + MRZ + SLED

     private boolean is2D;
     private boolean isMSR;
     private boolean isGPS;
     private boolean isNFC;
     private boolean isUHF;
     private boolean isCDMA;
     private boolean isWiFi;
     private boolean isKeypad;
     private boolean isVibrator;
     private boolean isDisplay;
     private boolean isBarcode;
     private boolean isPos;
     private boolean isPassport;
     private boolean isFingerPrint;
     private boolean isBluetooth;
     private boolean isMSRIC;
     private boolean isBLE;
     private boolean isBLEDongle;
     private boolean isSocialDistance;
     private boolean isOCR;

     private boolean isMRZ;
     private boolean isSLED;
     private String modelName;

     private KDCConstants.UHFModuleType uhfModuleType;

     /**
      * A firmware version starting with this sets isNewArchitecture in setFirmwareVersion; IsFlash
      * uses its own prefix check.
      */
     private static final String NEW_ARCHITECTURE_FIRMWARE_PREFIX = "5";

     private KDCConstants.UHFDataFormat uhfDataFormat;

     private static final String STR_EMPTY = "";

     /**
      * initialize runs first, so every string is non-null and the config is UNKNOWN before any
      * lookup. A null or wrong-length serial only logs, leaving the serial and modelName empty and
      * every feature flag false.
      */
     KDCDeviceInfo(String serialNumber) {
          initialize();
          if (serialNumber == null ||
                  (serialNumber.length() != OLD_ARCHITECTURE_SERIAL_NUMBER_LENGTH && serialNumber.length() != NEW_ARCHITECTURE_SERIAL_NUMBER_LENGTH)) {
               Log.d(TAG, "KDCDeviceInfo:Invalid Serial Number: " + serialNumber);
          } else {
               _serialNumber = serialNumber;
               if (serialNumber.length() == OLD_ARCHITECTURE_SERIAL_NUMBER_LENGTH) {
                    // Index 2 is the third character. The first ModelConfig whose _modelNumber
                    // equals it wins; with no match the config stays UNKNOWN from initialize, and
                    // the UNKNOWN values are then copied below.
                    String typeCode = _serialNumber.substring(2, 3);
                    for (KDCConstantsPrivate.KDC.ModelConfig modelConfig : KDCConstantsPrivate.KDC.ModelConfig.values()) {
                         if (modelConfig._modelNumber.equals(typeCode)) {
                              _connectKDC = modelConfig;
                              break;
                         }
                    }
               } else { // NEW_ARCHITECTURE_SERIAL_NUMBER_LENGTH
                    // No lookup is done for this length, so an 11-character serial copies its
                    // flags from the UNKNOWN config.
                    isNewArchitecture = true;
               }
               // Only these sixteen capability flags come from the config. isSamePacketFormat and
               // the BLE, social distance, OCR, MRZ and SLED flags keep the false set by
               // initialize until parseModelFeatureStr runs.
               modelName = _connectKDC._modelName;
               is2D = _connectKDC._is2D;
               isMSR = _connectKDC._isMSR;
               isGPS = _connectKDC._isGPS;
               isNFC = _connectKDC._isNFC;
               isUHF = _connectKDC._isUHF;
               isCDMA = _connectKDC._isCDMA;
               isWiFi = _connectKDC._isWiFi;
               isKeypad = _connectKDC._isKeypad;
               isVibrator = _connectKDC._isVib;
               isDisplay = _connectKDC._isDisp;
               isBarcode = _connectKDC._isBarcode;
               isPos = _connectKDC._isPOS;
               isPassport = _connectKDC._isPassport;
               isFingerPrint = _connectKDC._isFingerPrint;

               isBluetooth = _connectKDC._isBluetooth;
               isMSRIC = _connectKDC._isMSRIC;
               Log.d(TAG, "KDCDeviceInfo:Found model " + modelName);
          }
     }

     /**
      * Fields are read in exactly the order writeToParcel writes them. A string whose presence
      * byte is not NOT_NULL is not read and keeps the empty value from initialize, so a null
      * written out comes back as an empty string.
      */
     protected KDCDeviceInfo(Parcel in) {
          initialize();
          byte nullOrNot;
          nullOrNot = in.readByte();
          if (nullOrNot == NOT_NULL)_serialNumber = in.readString();

          nullOrNot = in.readByte();
          if (nullOrNot == NOT_NULL) _firmwareVersion = in.readString();

          nullOrNot = in.readByte();
          if (nullOrNot == NOT_NULL) _btName = in.readString();

          nullOrNot = in.readByte();
          if (nullOrNot == NOT_NULL) _btAddress = in.readString();

          nullOrNot = in.readByte();
          if (nullOrNot == NOT_NULL) _btFirmware = in.readString();

          isUHFAttached = in.readByte() == NOT_NULL;
          isMSRICAttached = in.readByte() == NOT_NULL;

          // Each ordinal indexes values() of its enum, so both sides need the same enum
          // declaration order; an out-of-range ordinal throws ArrayIndexOutOfBoundsException.
          _dataFormat = KDCConstants.DataFormat.values()[in.readInt()];
          _connectKDC = KDCConstantsPrivate.KDC.ModelConfig.values()[in.readInt()];

          nullOrNot = in.readByte();
          if (nullOrNot == NOT_NULL) modelName = in.readString();

          is2D = in.readByte() == NOT_NULL;
          isMSR = in.readByte() == NOT_NULL;
          isGPS = in.readByte() == NOT_NULL;
          isNFC = in.readByte() == NOT_NULL;
          isUHF = in.readByte() == NOT_NULL;
          isCDMA = in.readByte() == NOT_NULL;
          isWiFi = in.readByte() == NOT_NULL;
          isKeypad = in.readByte() == NOT_NULL;
          isVibrator = in.readByte() == NOT_NULL;
          isDisplay = in.readByte() == NOT_NULL;
          isBarcode = in.readByte() == NOT_NULL;
          isPos = in.readByte() == NOT_NULL;
          isPassport = in.readByte() == NOT_NULL;
          isFingerPrint = in.readByte() == NOT_NULL;
          isBluetooth = in.readByte() == NOT_NULL;
          isMSRIC = in.readByte() == NOT_NULL;
          isSamePacketFormat = in.readByte() == NOT_NULL;
          isBLE = in.readByte() == NOT_NULL;
          isBLEDongle = in.readByte() == NOT_NULL;
          isSocialDistance = in.readByte() == NOT_NULL;
          isOCR = in.readByte() == NOT_NULL;
          isMRZ = in.readByte() == NOT_NULL;
          isSLED = in.readByte() == NOT_NULL;

          uhfModuleType = KDCConstants.UHFModuleType.values()[in.readInt()];
          uhfDataFormat = KDCConstants.UHFDataFormat.values()[in.readInt()];
          isNewArchitecture = in.readByte() == NOT_NULL;
     }

     /**
      * Sets the defaults both constructors start from. The sixteen config-derived capability flags
      * are not touched here and rely on Java's false default for boolean fields.
      */
     private void initialize() {
          _serialNumber = STR_EMPTY;
          _firmwareVersion = STR_EMPTY;
          _btName = STR_EMPTY;
          _btAddress = STR_EMPTY;
          _btFirmware = STR_EMPTY;

          _dataFormat = KDCConstants.DataFormat.PACKET_DATA;
          _connectKDC = KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN;
          isUHFAttached = false;
          isMSRICAttached = false;
          isNewArchitecture = false;
          modelName = STR_EMPTY;
          isSamePacketFormat = false;
          isBLE = false;
          isBLEDongle = false;
          isSocialDistance = false;
          isOCR = false;
          isMRZ = false;
          isSLED = false;

          uhfModuleType = KDCConstants.UHFModuleType.MODULE_DETACHED;
          uhfDataFormat = KDCConstants.UHFDataFormat.BINARY;
     }

     /**
      * Returns modelName unchanged unless it matches one of three ModelConfig model names and the
      * serial's last six characters parse as an int at or above a threshold.
      */
     private String guessModelNameBySerialNumber(String modelName, String serialNumber) {
          String guessModelName = modelName;

          try {
               // A non-numeric tail throws NumberFormatException, which is caught below, so the
               // incoming name is returned as it is.
               int nPostfixSerialNumber = Integer.parseInt(serialNumber.substring(serialNumber.length() - 6));
               if(TextUtils.equals(KDCConstantsPrivate.KDC.ModelConfig.KDC4XXLD._modelName, guessModelName) || TextUtils.equals(KDCConstantsPrivate.KDC.ModelConfig.KDC4XXC._modelName, guessModelName)) {
                    if(NEW_MODEL_START_SN_1 <= nPostfixSerialNumber) {
                         // Keeps everything after the first six characters of the name and puts
                         // KDC480_MODEL_NAME in front. Both checks run in order, so a tail of
                         // 650000 first gets the KDC480 prefix and then the KDC485 prefix.
                         String guessModelNameSuffix = guessModelName.substring(KDC480_MODEL_NAME.length());
                         guessModelName = KDC480_MODEL_NAME + guessModelNameSuffix;
                    }

                    if(NEW_MODEL_START_SN_2 <= nPostfixSerialNumber) {
                         String guessModelNameSuffix = guessModelName.substring(KDC480_MODEL_NAME.length());
                         guessModelName = KDC485_MODEL_NAME + guessModelNameSuffix;
                    }
               } else if(TextUtils.equals(KDCConstantsPrivate.KDC.ModelConfig.SKX5._modelName, guessModelName)) {
                    if(NEW_MODEL_START_SN_1 <= nPostfixSerialNumber) {
                         // For the SKX5 config name the whole name is replaced, not just a prefix.
                         guessModelName = SKX6PRO_MODEL_NAME;
                    }
               }
          } catch(NumberFormatException e) {
               // Ignore if the serial number format is wrong
          }

          return guessModelName;
     }

     /**
      * Returns true only when at least the 18 base fields are present and every field read parses
      * as an integer; with fewer fields nothing changes and false is returned. Java's split drops
      * trailing empty strings, so a report ending in commas counts as fewer fields.
      */
     boolean parseModelFeatureStr(String modelFeatureStr) {
          boolean isParsed = false;
          if (modelFeatureStr != null) {
               String[] modelFeatures = modelFeatureStr.split(STR_FEATURE_DELIMETER);
               if(modelFeatures.length < MODEL_FEATURE_LENGTH_V1) {
                    // If is was wrong data, just ignore
               } else {
                    // The name is taken before any number is parsed, so it is kept even when a
                    // later field fails to parse.
                    modelName = modelFeatures[0];
                    try {
                         // A flag is true only for the value 1; 0, 2 or -1 all give false. A field
                         // with spaces or letters throws NumberFormatException.
                         is2D = Integer.parseInt(modelFeatures[1]) == 1;
                         isMSR = Integer.parseInt(modelFeatures[2]) == 1;
                         isGPS = Integer.parseInt(modelFeatures[3]) == 1;
                         isNFC = Integer.parseInt(modelFeatures[4]) == 1;
                         isUHF = Integer.parseInt(modelFeatures[5]) == 1;
                         isCDMA = Integer.parseInt(modelFeatures[6]) == 1;
                         isWiFi = Integer.parseInt(modelFeatures[7]) == 1;
                         isKeypad = Integer.parseInt(modelFeatures[8]) == 1;
                         isVibrator = Integer.parseInt(modelFeatures[9]) == 1;
                         isDisplay = Integer.parseInt(modelFeatures[10]) == 1;
                         isBarcode = Integer.parseInt(modelFeatures[11]) == 1;
                         isPos = Integer.parseInt(modelFeatures[12]) == 1;
                         isPassport = Integer.parseInt(modelFeatures[13]) == 1;
                         isFingerPrint = Integer.parseInt(modelFeatures[14]) == 1;
                         isBluetooth = Integer.parseInt(modelFeatures[15]) == 1;
                         isMSRIC = Integer.parseInt(modelFeatures[16]) == 1;
                         isSamePacketFormat = Integer.parseInt(modelFeatures[17]) == 1;

                         // For example, 20 fields set the 17 base flags plus isBLE and
                         // isBLEDongle, while isSocialDistance, isOCR, isMRZ and isSLED keep their
                         // earlier values.
                         if (modelFeatures.length >= MODEL_FEATURE_LENGTH_V2) {
                              isBLE = Integer.parseInt(modelFeatures[18]) == 1;
                              isBLEDongle = Integer.parseInt(modelFeatures[19]) == 1;
                         }

                         if (modelFeatures.length >= MODEL_FEATURE_LENGTH_V3) {
                              isSocialDistance = Integer.parseInt(modelFeatures[20]) == 1;
                              isOCR = Integer.parseInt(modelFeatures[21]) == 1;
                              isMRZ = Integer.parseInt(modelFeatures[22]) == 1;
                         }

                         if (modelFeatures.length >= MODEL_FEATURE_LENGTH_V4) {
                              isSLED = Integer.parseInt(modelFeatures[23]) == 1;
                         }

                         // KDCEX marks flags that came from the device report;
                         // IsFeatureInformationEx tests for this value.
                         _connectKDC = KDCConstantsPrivate.KDC.ModelConfig.KDCEX;

                         isParsed = true;
                    } catch (NumberFormatException e) {
                         e.printStackTrace();
                         _connectKDC = KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN;
                    }

                    Log.d(TAG, "KDCDeviceInfo: model updated " + _connectKDC);
               }
          }

          return isParsed;
     }

     public String GetModelName() {
          return modelName;
     }

     KDCConstantsPrivate.KDC.ModelConfig getModelConfig(){
          return _connectKDC;
     }

     public String GetFirmwareVersion() {
          return _firmwareVersion;
     }

     public String GetSerialNumber() {
          return _serialNumber;
     }

     public String GetBluetoothName() {
          return _btName;
     }

     public String GetBluetoothAddress() { return _btAddress; }

     public String GetBluetoothFirmware() { return _btFirmware; }

     public KDCConstants.DataFormat GetDataFormat() { return _dataFormat; }

     /**
      * Once set, isNewArchitecture is never cleared here; a later version without the prefix
      * leaves it true.
      */
     void setFirmwareVersion(String version) {
          _firmwareVersion = version;
          if(_firmwareVersion != null && _firmwareVersion.startsWith(NEW_ARCHITECTURE_FIRMWARE_PREFIX)) {
               isNewArchitecture = true;
          }
     }

     void setSerialNumber(String serialNumber) {
          _serialNumber = serialNumber; }

     void setBluetoothName(String btName) {
          _btName = btName; }

     void setBluetoothAddress(String btAddress) {
          _btAddress = btAddress; }

     void setBluetoothFirmware(String btFirmware) {
          _btFirmware = btFirmware; }

     void setDataFormat(KDCConstants.DataFormat format){
          _dataFormat = format; }

     boolean isUHFAttached(){ return isUHFAttached; }

     void setUHFAttached(boolean uhfAttached){ this.isUHFAttached = uhfAttached; }

     boolean isMSRICAttached(){
          return isMSRICAttached; }

     void setMSRICAttached(boolean msricAttached){
          this.isMSRICAttached = msricAttached; }

     /**
      * A null version gives false; otherwise only a leading "3" counts.
      */
     public boolean IsFlash() {
          return _firmwareVersion != null && _firmwareVersion.startsWith("3");
     }

     public boolean IsModel2D() { return is2D; }

     public boolean IsMSR() { return isMSR; }

     public boolean IsNFC() { return isNFC; }

     public boolean IsGPS() { return isGPS; }

     public boolean IsUHF() { return isUHF; }

     public boolean IsCDMA() { return isCDMA; }

     public boolean IsWiFi() { return isWiFi; }

     public boolean IsKeypad() { return isKeypad; }

     public boolean IsVib() { return isVibrator; }

     public boolean IsDisp() { return isDisplay; }

     public boolean IsBarcode() { return isBarcode; }

     public boolean IsPOS() { return isPos; }

     public boolean IsPassportReader() { return isPassport; }

     public boolean IsFingerPrint() { return isFingerPrint; }

     public boolean IsBluetooth() { return isBluetooth; }

     public boolean IsMSRIC() { return isMSRIC; }

     boolean IsSamePacketFormat() { return isSamePacketFormat; }

     public boolean IsSocialDistance() { return isSocialDistance; }

     public boolean IsOCR() { return isOCR; }

     public boolean IsMRZ() { return isMRZ; }

     public boolean IsSLED() { return isSLED; }

     public boolean IsNewArchitectureModel() {
          return isNewArchitecture;
     }

     public boolean IsFeatureInformationEx() {
          return _connectKDC == KDCConstantsPrivate.KDC.ModelConfig.KDCEX;
     }

     /**
      * The check depends on the second character. For '2' the tenth character must sort at or
      * after "S", and for '3' the fourth must sort at or after "6". compareTo works on char codes,
      * so "7" gives 1 and passes, and letters also pass the '3' rule because they sort after
      * digits.
      */
     public boolean IsFirmwareVersionS() {
          boolean isFirmwareVersionS = false;
          try {
               if(_firmwareVersion != null &&
                       ((_firmwareVersion.charAt(1) == '2' && _firmwareVersion.substring(9,10).compareTo("S") >= 0) ||
                       (_firmwareVersion.charAt(1) == '3' && _firmwareVersion.substring(3,4).compareTo("6") >= 0))){
                    isFirmwareVersionS = true;
               }
          } catch (IndexOutOfBoundsException e) {
               // A version too short for the checked index, including the empty default, throws
               // StringIndexOutOfBoundsException, which lands here and leaves the result false.
               e.printStackTrace();
          }

          return isFirmwareVersionS;
     }

     KDCConstants.UHFModuleType getUhfModuleType() {
          return uhfModuleType;
     }

     /**
      * Null is ignored, which keeps uhfModuleType non-null for the ordinal() call in
      * writeToParcel; setUhfDataFormat does the same for its own field.
      */
     void setUhfModuleType(KDCConstants.UHFModuleType uhfModuleType) {
          if(uhfModuleType != null) {
               this.uhfModuleType = uhfModuleType;
          }
     }

     KDCConstants.UHFDataFormat getUhfDataFormat() {
          return uhfDataFormat;
     }

     void setUhfDataFormat(KDCConstants.UHFDataFormat uhfDataFormat) {
          if(uhfDataFormat != null) {
               this.uhfDataFormat = uhfDataFormat;
          }
     }

     @Override
     public int describeContents() {
          return 0;
     }

     /**
      * Each nullable string is written as a presence byte, followed by the string only when it is
      * present. Booleans are single 0/1 bytes and enums are int ordinals, and the Parcel
      * constructor reads them in this same order.
      */
     @Override
     public void writeToParcel(Parcel dest, int flags) {
          if(_serialNumber != null) {
               dest.writeByte(NOT_NULL);
               dest.writeString(_serialNumber);
          } else {
               dest.writeByte(NULL);
          }

          if(_firmwareVersion != null) {
               dest.writeByte(NOT_NULL);
               dest.writeString(_firmwareVersion);
          } else {
               dest.writeByte(NULL);
          }

          if(_btName != null) {
               dest.writeByte(NOT_NULL);
               dest.writeString(_btName);
          } else {
               dest.writeByte(NULL);
          }

          if(_btAddress != null) {
               dest.writeByte(NOT_NULL);
               dest.writeString(_btAddress);
          } else {
               dest.writeByte(NULL);
          }

          if(_btFirmware != null) {
               dest.writeByte(NOT_NULL);
               dest.writeString(_btFirmware);
          } else {
               dest.writeByte(NULL);
          }

          dest.writeByte(isUHFAttached ? NOT_NULL : NULL);
          dest.writeByte(isMSRICAttached ? NOT_NULL : NULL);

          dest.writeInt(_dataFormat.ordinal());
          dest.writeInt(_connectKDC.ordinal());

          if(modelName != null) {
               dest.writeByte(NOT_NULL);
               dest.writeString(modelName);
          } else {
               dest.writeByte(NULL);
          }

          dest.writeByte(is2D ? NOT_NULL : NULL);
          dest.writeByte(isMSR ? NOT_NULL : NULL);
          dest.writeByte(isGPS ? NOT_NULL : NULL);
          dest.writeByte(isNFC ? NOT_NULL : NULL);
          dest.writeByte(isUHF ? NOT_NULL : NULL);
          dest.writeByte(isCDMA ? NOT_NULL : NULL);
          dest.writeByte(isWiFi ? NOT_NULL : NULL);
          dest.writeByte(isKeypad ? NOT_NULL : NULL);
          dest.writeByte(isVibrator ? NOT_NULL : NULL);
          dest.writeByte(isDisplay ? NOT_NULL : NULL);
          dest.writeByte(isBarcode ? NOT_NULL : NULL);
          dest.writeByte(isPos ? NOT_NULL : NULL);
          dest.writeByte(isPassport ? NOT_NULL : NULL);
          dest.writeByte(isFingerPrint ? NOT_NULL : NULL);
          dest.writeByte(isBluetooth ? NOT_NULL : NULL);
          dest.writeByte(isMSRIC ? NOT_NULL : NULL);
          dest.writeByte(isSamePacketFormat ? NOT_NULL : NULL);

          dest.writeByte(isBLE ? NOT_NULL : NULL);
          dest.writeByte(isBLEDongle ? NOT_NULL : NULL);
          dest.writeByte(isSocialDistance ? NOT_NULL : NULL);
          dest.writeByte(isOCR ? NOT_NULL : NULL);
          dest.writeByte(isMRZ ? NOT_NULL : NULL);
          dest.writeByte(isSLED ? NOT_NULL : NULL);

          // These last three values follow the SLED flag; any new field must be added at the same
          // position in both this method and the Parcel constructor.
          dest.writeInt(uhfModuleType.ordinal());
          dest.writeInt(uhfDataFormat.ordinal());
          dest.writeByte(isNewArchitecture ? NOT_NULL : NULL);
     }
}
