/*
 * Turns Base64 text back into a UTF-8 string by XORing each decoded byte with xorKey, cycling
 * through its first twelve positions; ApiClient uses it for URL paths and the API key.
 */
package app.codes;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** Decodes XOR-masked Base64 strings. */
public abstract class Codec {

    public static final byte[] xorKey = {};

    public static String decodeXor(String enc) {
        byte[] raw = Base64.decode(enc, Base64.DEFAULT);
        byte[] out = new byte[raw.length];
        for (int i = 0; i < raw.length; i++) {
            out[i] = (byte) (raw[i] ^ xorKey[i % 12]);
        }
        return new String(out, StandardCharsets.UTF_8);
    }
}
