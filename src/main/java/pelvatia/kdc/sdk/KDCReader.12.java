/*
 * Builds and sends device commands for a card reader and turns the device's replies into result
 * codes or KPOSResult objects. Every public method first calls checkExecCondition and, if that
 * returns nonzero, passes the code back without sending anything. Each command is a 2-byte opcode,
 * made from a short by KDCConverter.To2ByteArray, plus an optional payload that the method packs
 * by hand, with multi-byte length and time fields written high byte first. Commands with no data
 * to return hand back execCommand's result code. Commands that return data take the raw reply,
 * read the result code from offset 10 and parse their payload from offset 12, returning 1 when the
 * reply is null or too short. setMessageParam packs the fixed-width text slots used by the display
 * command.
 */
package pelvatia.kdc.sdk;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Besides the listener interfaces it declares, the class carries the POS command wrappers here,
 * all sharing checkExecCondition and execCommand and returning plain int codes or a filled
 * KPOSResult.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener {
    // cancel read data
    public int CancelReadData_POS() {
        int ret;
        // A nonzero code from checkExecCondition is returned unchanged and no command is built, so
        // callers get the same code type whether the device was not ready or the command itself
        // failed.
        if((ret = this.checkExecCondition()) != 0)
            return ret;

        // The opcode short goes through To2ByteArray, and this command carries no payload.
        KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)16646));
        // Only the result code of the reply is kept. Any data the reply carries is dropped.
        return execCommand(cmd).getResultCode();
    }

    // find my KDC
    public int FindMyKDC_POS(short duration) {
        int ret;
        if((ret = this.checkExecCondition()) != 0)
            return ret;

        byte[] data = new byte[1];
        // Only the low byte of duration is sent, so values above 255 wrap: 300 goes out as 44.
        data[0] = (byte)(duration & 0xff);

        KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)16650), data);
        return execCommand(cmd).getResultCode();
    }

    // set display message
    public int SetDisplayMessage_POS(String msg1, String msg2, String msg3, String msg4, short duration) {
        int ret;
        if((ret = this.checkExecCondition()) != 0)
            return ret;

        // keep time (2 bytes) + 4 messages of 14 bytes each
        byte[] data = new byte[58];
        int offset = 0;

        // keep time
        data[offset++] = (byte)((duration >> 8) & 0xff);
        // This low byte follows the high byte written just above, so a duration of 300 is sent as
        // 1 then 44.
        data[offset++] = (byte)(duration & 0xff);

        // message 1
        offset = setMessageParam(msg1, 0, data, offset, null);

        // message 2
        offset = setMessageParam(msg2, 0, data, offset, null);

        // message 3
        offset = setMessageParam(msg3, 0, data, offset, null);

        // message 4
        offset = setMessageParam(msg4, 0, data, offset, null);

        // Each setMessageParam call adds one length byte plus 13 text bytes, so offset runs 2, 16,
        // 30, 44, 58 and the four slots fill the 58-byte buffer exactly.
        KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)16652), data);
        return execCommand(cmd).getResultCode();
    }

    // clear display
    public int ClearDisplay_POS() {
        int ret;
        if((ret = this.checkExecCondition()) != 0)
            return ret;

        KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)16642));
        return execCommand(cmd).getResultCode();
    }

    // enable keypad
    public int EnableKeypad_POS(short lower, short upper, boolean excludeFK, boolean excludeCR, short timeout) {
        int ret;
        if((ret = checkExecCondition()) != 0)
            return ret;

        // The argument checks run after checkExecCondition, so when the device condition fails its
        // code is returned instead of 514. A lower value of 0 or 5 returns 514 without sending.
        if((lower < 1) || (lower > 4)) //check for PIN NO bound
            return 514;

        // upper is bounded only from above here. 13 is accepted and 14 returns 514.
        if(upper > 13) //check for Max PIN Length bound
            return 514;

        // The 6-byte payload is lower, upper, the two exclusion flags as 1 or 0, then the timeout
        // in two bytes.
        byte[] data = new byte[6];
        data[0] = (byte)(lower & 0xff);
        data[1] = (byte)(upper & 0xff);
        data[2] = (byte)(excludeFK ? 1 : 0);
        data[3] = (byte)(excludeCR ? 1 : 0);
        // The timeout is sent high byte first, so 30 goes out as 0 then 30.
        data[4] = (byte)((timeout >> 8) & 0xff);
        data[5] = (byte)(timeout & 0xff);

        KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)16653), data);
        return execCommand(cmd).getResultCode();
    }

    // enable keypad event only
    public int EnableKeypadEventOnly_POS() {
        int ret;
        if((ret = checkExecCondition()) != 0)
            return ret;

        KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)16654));
        return execCommand(cmd).getResultCode();
    }

    // disable keypad
    public int DisableKeypad_POS(boolean beep) {
        int ret;
        if((ret = this.checkExecCondition()) != 0)
            return ret;

        byte[] data = new byte[1];
        data[0] = (byte)(beep ? 1 : 0);

        KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)16655), data);
        return execCommand(cmd).getResultCode();
    }

    // read EMV CL card
    public int ReadEmvCLCard_POS(short timeout, short txnType, short cashback, int amount, int amountOther, short txnOption, short timeMinute) {
        int ret;
        if((ret = this.checkExecCondition()) != 0)
            return ret;

        // The 16 bytes are 2 for timeMinute, 1 each for timeout, txnType and cashback, 4 each for
        // the two amounts, 1 for txnOption and 2 reserved.
        byte[] data = new byte[16];
        byte[] byteArr;
        int offset = 0;

        // time minute
        data[offset++] = (byte)((timeMinute >> 8) & 0xff);
        // timeMinute keeps both bytes, but the next three short arguments are cut to their low
        // byte, so a timeout of 256 would be sent as 0.
        data[offset++] = (byte)(timeMinute & 0xff);

        // time out
        data[offset++] = (byte)(timeout & 0xff);

        // Transaction type
        data[offset++] = (byte)(txnType & 0xff);

        // Cash Back
        data[offset++] = (byte)(cashback & 0xff);

        // Txn amount
        byteArr = KDCConverter.To4ByteArray(amount);
        // The 4-byte amount is copied in at offset 5. Its byte order is whatever
        // KDCConverter.To4ByteArray produces.
        System.arraycopy(byteArr, 0, data, offset, 4);
        offset += 4;

        // Txn Other amount
        byteArr = KDCConverter.To4ByteArray(amountOther);
        System.arraycopy(byteArr, 0, data, offset, 4);
        offset += 4;

        // Txn Option
        data[offset++] = (byte)(txnOption & 0xff);

        // Reserved
        data[offset++] = (byte)0x00;
        // This leaves offset at 16, the end of the buffer. The reserved bytes are written as zero
        // explicitly.
        data[offset++] = (byte)0x00;

        KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)20491), data);
        return execCommand(cmd).getResultCode();
    }

    // stop EMV CL transaction
    public int StopEmvCLTransaction_POS() {
        int ret;
        if((ret = this.checkExecCondition()) != 0)
            return ret;

        KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)20493));
        return execCommand(cmd).getResultCode();
    }

    // begin RKL mode
    public int BeginRKLMode_POS(short type) {
        // Unlike most methods, the type check comes before checkExecCondition, so a type other
        // than 1 or 2 returns 514 even when the device condition would fail.
        if((type != 1) && (type != 2))
            return 514;

        int ret;
        if((ret = this.checkExecCondition()) != 0)
            return ret;

        byte[] data = new byte[1];
        data[0] = (byte)(type & 0xff);

        KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)18177), data);
        return execCommand(cmd).getResultCode();
    }

    // end RKL mode
    public int EndRKLMode_POS() {
        int ret;
        if((ret = this.checkExecCondition()) != 0)
            return ret;

        KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)18178));
        return execCommand(cmd).getResultCode();
    }

    // get RKL serial number and signature
    public KPOSResult GetRKLSerialNumberAndSignature_POS() {
        KPOSResult result = new KPOSResult();
        int ret;
        // Errors are reported inside a fresh KPOSResult rather than as a bare int, so callers must
        // read its result code before using any other field.
        if((ret = this.checkExecCondition()) != 0) {
            result.setResultCode(ret);
            return result;
        }

        KPOSCommand cmd =  new KPOSCommand(KDCConverter.To2ByteArray((short)18179));

        // The raw reply packet is used here, not just its result code, because the serial number
        // and signature follow the header.
        byte[] bytesOfPacket = execCommand(cmd).getRawResult();
        if(bytesOfPacket != null) {
            // check packet length
            if(bytesOfPacket.length < 12) {
                // A reply shorter than 12 bytes cannot hold the header and the result code read
                // from offset 10, so it is reported as 1.
                result.setResultCode(1);
                return result;
            }

            // read result code
            result.setResultCode(bytesOfPacket, 10);

            // copy result info
            if(result.GetResultCode() == 0) {
                // A successful reply must hold the 12-byte header, a 6-byte serial number and a
                // 512-byte signature, so at least 530 bytes. Anything shorter replaces the
                // device's 0 with 1.
                if(bytesOfPacket.length < 12 + 6 + 512) {
                    result.setResultCode(1);
                    return result;
                }

                // set serial number
                byte[] serial = new byte[6];
                // The serial number occupies bytes 12 to 17 of the reply.
                System.arraycopy(bytesOfPacket, 12, serial, 0, serial.length);
                result.setRKLSerialNumber(serial, serial.length);

                // set serial number signature
                byte[] signature = new byte[512];
                // The signature occupies bytes 18 to 529. Any bytes after that are ignored.
                System.arraycopy(bytesOfPacket, 12 + 6, signature, 0, signature.length);
                result.setRKLSerialNumberSignature(signature);
            }
        } else {
            // A null raw reply from execCommand is reported as result code 1.
            result.setResultCode(1);
        }

        return result;
    }

    // get KDC public key and signature
    public KPOSResult GetKDCPublicKeyAndSignature_POS() {
        KPOSResult result = new KPOSResult();
        int ret;
        if((ret = this.checkExecCondition()) != 0) {
            result.setResultCode(ret);
            return result;
        }

        KPOSCommand cmd =  new KPOSCommand(KDCConverter.To2ByteArray((short)18180));

        byte[] bytesOfPacket = execCommand(cmd).getRawResult();
        if(bytesOfPacket != null) {
            // check packet length
            if(bytesOfPacket.length < 12) {
                result.setResultCode(1);
                return result;
            }

            // read result code
            result.setResultCode(bytesOfPacket, 10);

            // copy result info
            if(result.GetResultCode() == 0) {
                if(bytesOfPacket.length < 12 + 2) {
                    result.setResultCode(1);
                    return result;
                }

                // get public key size
                byte[] sizeBytes = new byte[2];
                // The 2-byte key length sits at bytes 12 and 13, and offset moves to 14, where the
                // key starts.
                int offset = 12;
                sizeBytes[0] = bytesOfPacket[offset++];
                sizeBytes[1] = bytesOfPacket[offset++];
                int size = KDCConverter.ToInt(sizeBytes);

                // The check makes room for the key plus the 512-byte signature after it. For a
                // 800-byte reply, size 270 passes because 270 is not above 800 - 14 - 512 = 274,
                // giving key bytes 14 to 283 and signature bytes 284 to 795. A negative size is
                // checked as 0.
                if(Math.max(size, 0) > bytesOfPacket.length - offset - 512) {
                    result.setResultCode(1);
                    return result;
                }

                // With a size of zero or less no key is stored, and the signature is read straight
                // from offset 14.
                if(size > 0) {
                    byte[] publicKey = new byte[size];
                    System.arraycopy(bytesOfPacket, offset, publicKey, 0, size);
                    offset += publicKey.length;

                    result.setKDCPublicKey(publicKey, publicKey.length);
                }

                // set public key signature
                byte[] signature = new byte[512];
                // offset now points just past the key, so the signature always directly follows
                // it.
                System.arraycopy(bytesOfPacket, offset, signature, 0, signature.length);
                result.setKDCPublicKeySignature(signature);
            }
        } else {
            result.setResultCode(1);
        }

        return result;
    }

    // load HSM cert
    public int LoadHSMPublicKeyAndSignature_POS(byte[] publicKey, byte[] signature) {
        // Null or wrongly sized inputs return 514 before checkExecCondition is called. The
        // signature must be exactly 256 bytes.
        if((publicKey == null) || (signature == null))
            return 514;

        if(signature.length != 256)
            return 514;

        int ret;
        if((ret = this.checkExecCondition()) != 0) {
            return ret;
        }

        // length of HSM public key + public key + signature, both as ASCII hex
        int offset = 0;

        // skip the sequence header of the HSM public key and convert to ASCII hex
        byte[] strippedPublicKey = KDCConverter.HexArray2ASCIIHexArray(publicKey, KPOSConstantsPrivate.KPOS.SEQUENCE_HEADER.length, publicKey.length - KPOSConstantsPrivate.KPOS.SEQUENCE_HEADER.length);
        byte[] strippedSignature = KDCConverter.HexArray2ASCIIHexArray(signature, 0, signature.length);

        // The payload is a 2-byte length field followed by the two converted arrays. Its size
        // depends on what HexArray2ASCIIHexArray returns, not on the input lengths directly.
        byte[] data = new byte[2 + strippedPublicKey.length + strippedSignature.length];
        // The length field is taken from the caller's publicKey array as passed in, header bytes
        // included, not from the converted key.
        data[offset++] = (byte)((publicKey.length >> 8) & 0xff);
        data[offset++] = (byte)(publicKey.length & 0xff);

        // public key
        System.arraycopy(strippedPublicKey, 0, data, offset, strippedPublicKey.length);
        offset += strippedPublicKey.length;

        // signature
        System.arraycopy(strippedSignature, 0, data, offset, strippedSignature.length);

        KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)18181), data);
        return execCommand(cmd).getResultCode();
    }

    // get KDC random number
    public KPOSResult GetKDCRandomNumber_POS() {
        KPOSResult result = new KPOSResult();
        int ret;
        if((ret = this.checkExecCondition()) != 0) {
            result.setResultCode(ret);
            return result;
        }

        KPOSCommand cmd =  new KPOSCommand(KDCConverter.To2ByteArray((short)18182));

        byte[] bytesOfPacket = execCommand(cmd).getRawResult();
        if(bytesOfPacket != null) {
            // check packet length
            if(bytesOfPacket.length < 12) {
                result.setResultCode(1);
                return result;
            }

            // read result code
            result.setResultCode(bytesOfPacket, 10);

            // copy result info
            if(result.GetResultCode() == 0) {
                if(bytesOfPacket.length < 12 + 6) {
                    result.setResultCode(1);
                    return result;
                }

                // set random number
                byte[] randomNum = new byte[6];
                System.arraycopy(bytesOfPacket, 12, randomNum, 0, randomNum.length);
                result.setRandomNumber(randomNum, randomNum.length);
            }
        } else {
            result.setResultCode(1);
        }

        return result;
    }

    // load DUKPT key with RSA key
    public int LoadDUKPTKeyWithRSAkey_POS(byte[] RSACert, byte[] EncKey) {
        if((RSACert == null) || (EncKey == null))
            return 514;

        int ret;
        if((ret = this.checkExecCondition()) != 0) {
            return ret;
        }

        int offset = 0;
        // Only RSACert's length is encoded. EncKey has no length field and simply runs to the end
        // of the payload.
        byte[] data = new byte[2 + RSACert.length + EncKey.length];
        // set key size
        data[offset++] = (byte)((RSACert.length >> 8) & 0xff);
        // The cert length is sent high byte first, so a 300-byte cert gives 1 then 44.
        data[offset++] = (byte)(RSACert.length & 0xff);

        // set RSA cert
        System.arraycopy(RSACert, 0, data, offset, RSACert.length);
        offset += RSACert.length;

        // set Encrypted Key
        System.arraycopy(EncKey, 0, data, offset, EncKey.length);

        KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)18183), data);
        return execCommand(cmd).getResultCode();
    }

    // load fixed key with RSA key
    public int LoadFixedKeyWithRSAkey_POS(byte[] RSACert) {
        if(RSACert == null)
            return 514;

        int ret;
        if((ret = this.checkExecCondition()) != 0) {
            return ret;
        }

        int offset = 0;
        // Same layout as LoadDUKPTKeyWithRSAkey_POS without the trailing key: a 2-byte big-endian
        // cert length followed by the cert.
        byte[] data = new byte[2 + RSACert.length];
        // set key size
        data[offset++] = (byte)((RSACert.length >> 8) & 0xff);
        data[offset++] = (byte)(RSACert.length & 0xff);

        // set RSA cert
        System.arraycopy(RSACert, 0, data, offset, RSACert.length);

        KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)18184), data);
        return execCommand(cmd).getResultCode();
    }

    // get KTC hardware model number
    public KPOSResult GetKTCHardwareModelNumber_POS() {
        KPOSResult result = new KPOSResult();
        int ret;
        if((ret = this.checkExecCondition()) != 0) {
            result.setResultCode(ret);
            return result;
        }

        KPOSCommand cmd =  new KPOSCommand(KDCConverter.To2ByteArray((short)17963));

        byte[] bytesOfPacket = execCommand(cmd).getRawResult();
        if(bytesOfPacket != null) {
            // check packet length
            if(bytesOfPacket.length < 12) {
                result.setResultCode(1);
                return result;
            }

            // read result code
            result.setResultCode(bytesOfPacket, 10);

            // copy result info
            if(result.GetResultCode() == 0) {
                // KPOSResult reads the model number from offset 12. This method adds no length
                // check beyond the 12-byte header.
                result.setKTCHWModelNumber(bytesOfPacket, 12);
            }
        } else {
            result.setResultCode(1);
        }

        return result;
    }

    // set SSG encrypt seed PAN
    public int SetSSGEncryptSeedPAN_POS(byte[] seedPAN) {
        if(seedPAN == null)
            return 514;

        // The seed must be exactly 16 bytes. Any other length returns 514 without sending.
        if(seedPAN.length != 16)
            return 514;

        int ret;
        if((ret = this.checkExecCondition()) != 0) {
            return ret;
        }

        // The seed is copied into a new array, so the payload does not share the caller's array.
        byte[] data = new byte[seedPAN.length];
        System.arraycopy(seedPAN,0, data, 0, data.length);

        KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)17964), data);
        return execCommand(cmd).getResultCode();
    }

    // read IC Cash
    public int ReadICCash_POS(short timeOut, boolean cancelButton) {
        int ret;
        if((ret = this.checkExecCondition()) != 0)
            return ret;

        byte[] data = new byte[3];
        data[0] = (byte)((timeOut >> 8) & 0xff);
        // The timeout goes out high byte first, so 90 is sent as 0 then 90, followed by the flag
        // byte.
        data[1] = (byte)(timeOut & 0xff);
        // the device expects the inverted flag
        data[2] = (byte)((!cancelButton ? 1 : 0) & 0xff);

        KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)20497), data);
        return execCommand(cmd).getResultCode();
    }

    // select IC Cash
    public int SelectICCashAccount_POS(short index) {
        int ret;
        if((ret = this.checkExecCondition()) != 0)
            return ret;

        byte[] data = new byte[1];
        // Only the low byte of index is sent, so an index of 256 would select 0.
        data[0] = (byte)(index & 0xff);

        KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)20498), data);
        return execCommand(cmd).getResultCode();
    }

    // KICC load PIN key
    public int LoadKICCPINEncryptionKey_POS(byte[] key,	short keyLen) {
        if(key == null) {
            return 514;
        }

        int ret;
        if((ret = this.checkExecCondition()) != 0) {
            return ret;
        }

        // The payload is one length byte plus keyLen key bytes. key must hold at least keyLen
        // bytes and keyLen must not be negative, or array creation or System.arraycopy throws
        // before anything is sent.
        byte[] data = new byte[1 + keyLen];
        // The length byte keeps only the low 8 bits of keyLen.
        data[0] = (byte)(keyLen & 0xff);

        System.arraycopy(key, 0, data, 1, keyLen);

        KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)16897), data);
        return execCommand(cmd).getResultCode();
    }

    // KICC get session key for IPEK public key
    public KPOSResult GetKICCSessionKeyForIPEKPublicKey_POS() {
        KPOSResult result = new KPOSResult();
        int ret;
        if((ret = this.checkExecCondition()) != 0) {
            result.setResultCode(ret);
            return result;
        }

        KPOSCommand cmd =  new KPOSCommand(KDCConverter.To2ByteArray((short)16898));

        byte[] bytesOfPacket = execCommand(cmd).getRawResult();
        if(bytesOfPacket != null) {
            // check packet length
            if(bytesOfPacket.length < 12) {
                result.setResultCode(1);
                return result;
            }

            // read result code
            result.setResultCode(bytesOfPacket, 10);

            // copy result info
            if(result.GetResultCode() == 0) {
                if(bytesOfPacket.length < 12 + 2) {
                    result.setResultCode(1);
                    return result;
                }

                // get session key size
                byte[] bytes = new byte[2];
                // The session key length is taken from bytes 12 and 13 through KDCConverter.ToInt,
                // and the key data starts at byte 14.
                bytes[0] = bytesOfPacket[12];
                bytes[1] = bytesOfPacket[12 + 1];
                int keyLen = KDCConverter.ToInt(bytes);

                // The key must fit in what follows the length field. A 30-byte reply allows at
                // most 16 key bytes, so keyLen 16 passes and 17 returns 1.
                if(keyLen > bytesOfPacket.length - (12 + 2)) {
                    result.setResultCode(1);
                    return result;
                }

                // A key length of 0 leaves the result code at 0 with no session key set, so
                // callers should not assume the key is present on success.
                if(keyLen > 0) {
                    // copy session key data from the packet
                    byte[] sessionKey = new byte[keyLen];
                    System.arraycopy(bytesOfPacket, 12 + 2, sessionKey, 0, sessionKey.length);
                    result.setKICCSessionKeyBytes(sessionKey, sessionKey.length);
                }
            }
        } else {
            result.setResultCode(1);
        }

        return result;
    }

    // load KICC IPEK public key
    public int LoadKICCIPEKPublicKey_POS(byte[] key, short keyLen) {
        if(key == null) {
            return 514;
        }

        int ret;
        if((ret = this.checkExecCondition()) != 0) {
            return ret;
        }

        // The payload is a 2-byte big-endian keyLen followed by keyLen bytes of key. As with the
        // PIN key load, key must hold at least keyLen bytes.
        byte[] data = new byte[keyLen + 2];
        data[0] = (byte)((keyLen >> 8) & 0xff);
        data[1] = (byte)(keyLen & 0xff);

        System.arraycopy(key, 0, data, 2, keyLen);

        KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)16899), data);
        return execCommand(cmd).getResultCode();
    }

    // KICC get session key for IPEK
    public KPOSResult GetKICCSessionKeyForIPEK_POS() {
        KPOSResult result = new KPOSResult();
        int ret;
        if((ret = this.checkExecCondition()) != 0) {
            result.setResultCode(ret);
            return result;
        }

        KPOSCommand cmd =  new KPOSCommand(KDCConverter.To2ByteArray((short)16900));

        byte[] bytesOfPacket = execCommand(cmd).getRawResult();
        if(bytesOfPacket != null) {
            // check packet length
            if(bytesOfPacket.length < 12) {
                result.setResultCode(1);
                return result;
            }

            // read result code
            result.setResultCode(bytesOfPacket, 10);

            // copy result info
            if(result.GetResultCode() == 0) {
                if(bytesOfPacket.length < 12 + 2) {
                    result.setResultCode(1);
                    return result;
                }

                // get session key size
                byte[] bytes = new byte[2];
                bytes[0] = bytesOfPacket[12];
                bytes[1] = bytesOfPacket[12 + 1];
                int keyLen = KDCConverter.ToInt(bytes);

                // Same layout and bounds as GetKICCSessionKeyForIPEKPublicKey_POS. Only the opcode
                // differs.
                if(keyLen > bytesOfPacket.length - (12 + 2)) {
                    result.setResultCode(1);
                    return result;
                }

                if(keyLen > 0) {
                    // copy session key data from the packet
                    byte[] sessionKey = new byte[keyLen];
                    System.arraycopy(bytesOfPacket, 12 + 2, sessionKey, 0, sessionKey.length);
                    result.setKICCSessionKeyBytes(sessionKey, sessionKey.length);
                }
            }
        } else {
            result.setResultCode(1);
        }

        return result;
    }

    // load KICC IPEK
    public int LoadKICCIPEK_POS(byte[] key, short keyLen) {
        if(key == null) {
            return 514;
        }

        int ret;
        if((ret = this.checkExecCondition()) != 0) {
            return ret;
        }

        byte[] data = new byte[keyLen + 2];
        data[0] = (byte)((keyLen >> 8) & 0xff);
        data[1] = (byte)(keyLen & 0xff);

        System.arraycopy(key, 0, data, 2, keyLen);

        KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)16901), data);
        return execCommand(cmd).getResultCode();
    }

    // check KTC device integrity
    public int CheckKTCDeviceIntegrity_POS() {
        int ret;
        if((ret = checkExecCondition()) != 0)
            return ret;

        KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)17667));
        return execCommand(cmd).getResultCode();
    }

    // verify KTC POS Terminal
    public int VerifyKTCPOSTerminal_POS(String terminalIdentifyNumberData) {
        if(terminalIdentifyNumberData == null)
            return 514;

        int ret;
        if((ret = checkExecCondition()) != 0)
            return ret;

        // The terminal identifier is sent as a fixed 16-byte field.
        byte[] data = new byte[16];
        Arrays.fill(data, (byte)0);

        // getBytes uses the platform default charset. Longer results are cut to 16 bytes and
        // shorter ones are zero-padded, so "T123" in a single-byte charset sends 4 bytes then 12
        // zeros.
        byte[] terminalIdentifyBytes = terminalIdentifyNumberData.getBytes();
        if(terminalIdentifyBytes.length > 16)
            System.arraycopy(terminalIdentifyBytes, 0, data, 0, 16);
        else
            System.arraycopy(terminalIdentifyBytes, 0, data, 0, terminalIdentifyBytes.length);
        KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short)17668), data);
        return execCommand(cmd).getResultCode();
    }

    // get KICC KCVs
    public KPOSResult GetKICCKCVs_POS() {
        KPOSResult result = new KPOSResult();
        int ret;
        if((ret = this.checkExecCondition()) != 0) {
            result.setResultCode(ret);
            return result;
        }

        KPOSCommand cmd =  new KPOSCommand(KDCConverter.To2ByteArray((short)17968));

        byte[] bytesOfPacket = execCommand(cmd).getRawResult();
        if(bytesOfPacket != null) {
            // check packet length
            if(bytesOfPacket.length < 12) {
                result.setResultCode(1);
                return result;
            }

            // read result code
            result.setResultCode(bytesOfPacket, 10);

            // copy result info
            if(result.GetResultCode() == 0) {
                if(bytesOfPacket.length < 12 + 1) {
                    result.setResultCode(1);
                    return result;
                }

                // get key count
                short keyCount = (short)(bytesOfPacket[12] & 0xff);
                // Each entry takes 8 bytes (1 index, 4 check value, 3 appended), so a count of 3
                // needs 24 bytes after offset 13, meaning a reply of at least 37 bytes.
                if(keyCount * (1 + 4 + 3) > bytesOfPacket.length - (12 + 1)) {
                    result.setResultCode(1);
                    return result;
                }
                if(keyCount > 0) {
                    // copy KCVs from the packet
                    KPOSKeyCheckValue[] kcvList = new KPOSKeyCheckValue[keyCount];
                    // Entries are read one after another from offset 13, so with a count of 3 they
                    // start at 13, 21 and 29.
                    int offset = 12 + 1;
                    for(int i = 0; i < keyCount; i++) {
                        // key index
                        short index = (short)(bytesOfPacket[offset++] & 0xff);

                        // key check value
                        byte[] keyCheckValue = new byte[4];
                        System.arraycopy(bytesOfPacket, offset, keyCheckValue, 0, 4);
                        offset += keyCheckValue.length;

                        // appended data
                        byte[] appendedData = new byte[3];
                        System.arraycopy(bytesOfPacket, offset, appendedData, 0, 3);
                        offset += appendedData.length;

                        // add KCV
                        kcvList[i] = new KPOSKeyCheckValue(index, keyCheckValue, appendedData);
                    }

                    // set KCV values
                    result.setKeyCheckValueList(kcvList);
                }
            }
        } else {
            result.setResultCode(1);
        }

        return result;
    }

    // get supported locales
    public KPOSResult GetSupportedLocales_POS() {
        KPOSResult result = new KPOSResult();
        byte[] bytesOfPacket = null;
        int ret;
        if ((ret = this.checkExecCondition()) != 0) {
            result.setResultCode(ret);
            return result;
        }

        KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short) 20993));

        bytesOfPacket = execCommand(cmd).getRawResult();
        if (bytesOfPacket != null) {
            // check packet length
            if (bytesOfPacket.length < 12) {
                result.setResultCode(1);
                return result;
            }

            // read result code
            result.setResultCode(bytesOfPacket, 10);

            // copy result info
            if (result.GetResultCode() == 0) {
                // The locale byte is optional. A successful reply of exactly 12 bytes keeps result
                // code 0 and sets no locales.
                if (bytesOfPacket.length >= 12 + 1) {
                    result.setSupportedLocales(bytesOfPacket[12]);
                }
            }
        } else {
            result.setResultCode(1);
        }

        return result;
    }

    // private methods for POS ----------------------------------------------------------------------------------------
    private int setMessageParam(String msg, int keepTime, byte[] output, int offset, KPOSConstants.KPOSLocale locale) {
        // encode string to bytes
        byte[] msgBytes = null;
        // A null message leaves msgBytes null, which later gives a length byte of 0 and an
        // untouched, all-zero text slot.
        if(msg != null) {
            // With no locale the string is encoded in the platform default charset.
            // SetDisplayMessage_POS always passes null here.
            if(locale == null) {
                msgBytes = msg.getBytes();
            } else {
                try {
                    msgBytes = msg.getBytes((locale.getEncoding()));
                } catch (UnsupportedEncodingException e) {
                    // When the encoding fails, msgBytes stays null, so the slot is written as
                    // empty instead of the exception reaching the caller.
                    e.printStackTrace();
                }
            }
        }

        // adjust string length
        int copyLen = 0;
        if(msgBytes != null) {
            // The limit is counted in encoded bytes, not characters, so a 16-byte message keeps
            // its first 13 bytes and its length byte becomes 13.
            copyLen = Math.min(13, msgBytes.length);
        }

        // copy string length
        output[offset++] = (byte)(copyLen & 0xff);

        // copy string
        if(msgBytes != null)
            System.arraycopy(msgBytes, 0, output, offset, copyLen);
        // offset always moves the full 13 bytes whatever copyLen is, so each slot stays 14 bytes
        // wide and the next message lands in a fixed place.
        offset += 13;

        // The returned offset is where the next slot begins, and the caller passes it straight
        // into the next call.
        return offset;
    }
}
