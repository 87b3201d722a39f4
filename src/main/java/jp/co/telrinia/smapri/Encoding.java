/*
 * Converts between strings and bytes in one charset, replacing characters the charset can't encode
 * with a replacement string before encoding.
 */
package jp.co.telrinia.smapri;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

class Encoding {

    private Charset mCharset;

    private String mEncoderReplacement;

    public Encoding(Charset charset) {
        mCharset = charset;
        mEncoderReplacement = "?";
    }

    public String getEncoderReplacement() {
        return mEncoderReplacement;
    }

    public void setEncoderReplacement(String encoderReplacement) {
        mEncoderReplacement = encoderReplacement;
    }

    public byte[] encode(String string) {
        char[] data = string.toCharArray();
        CharsetEncoder encoder = mCharset.newEncoder();
        StringBuffer sb = new StringBuffer(data.length);
        // Each step takes one char or a surrogate pair; an unencodable pair gets two replacement
        // strings, one for each of its chars, e.g. a pair the charset lacks becomes "??".
        for (int i = 0; i < data.length; /* Loop will adjust index */) {
            boolean isSurrogate = (i+1 < data.length ? Character.isSurrogatePair(data[i], data[i+1]) : false);
            String charStr = (isSurrogate ? new String(data, i, 2) : new String(data, i, 1));
            if (encoder.canEncode(charStr)) {
                sb.append(charStr);
            } else {
                sb.append(mEncoderReplacement);
                if (isSurrogate) {
                    sb.append(mEncoderReplacement);
                }
            }
            i += (isSurrogate ? 2 : 1);
        }
        String evalString = sb.toString();
        ByteBuffer bb = mCharset.encode(evalString);
        // The buffer's backing array can be longer than its content, so only the bytes from
        // position 0 up to the limit are copied.
        bb.position(0);
        byte[] result = new byte[bb.limit()];
        bb.get(result);
        return result;
    }

    /**
     * Malformed or unmappable bytes come back as the charset's default replacement, since
     * Charset.decode replaces them.
     */
    public String decode(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        CharBuffer cb = mCharset.decode(bb);
        cb.position(0);
        String result = cb.toString();
        return result;
    }

}
