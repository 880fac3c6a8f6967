package com.novell.naudit.util;

import java.util.Base64;

/**
 * A class to encode and decode passwords using a password and base 64 encoding
 * /decoding.
 *
 */
public class PasswordEncoding {
    /**
     * Default key used for password encoding.
     */
    public static String UNKNOWN_KEY = "PLACEHOLDER_KEY"; // i18n_chk_ignore

    /**
     * Base64 encode a byte buffer
     * @param buffer byte[] to be encoded
     * @return a string with encoded values in a String
     */
    private static String B64Encode(byte[] buffer) {
        Base64.Encoder encoder = Base64.getEncoder();
        return encoder.encodeToString(buffer);
    }

    /**
     * Base64 decode a string.
     * @param buffer string with Base64 encoded values
     * @return byte[]
     */
    private static byte[] B64Decode(String buffer) {
        try {
            Base64.Decoder decoder = Base64.getMimeDecoder();
            return decoder.decode(buffer);
        } catch (IllegalArgumentException ioe) {
            ioe.printStackTrace();

            return null;
        } // try/catch

    }

    /**
     * Encode a password/string with using the given key and base64. This
     * process includes using the RC4 algorithm.
     *
     * @param key a string value
     * @param password a string value
     * @return String
     */
    public static String encode(String key, String password) {
        Rc4Cipher rc4 = new Rc4Cipher(key.getBytes());

        byte[] password_bytes = password.getBytes();
        byte[] rc4_buffer = new byte[password_bytes.length];
        rc4.encrypt(password_bytes, 0, rc4_buffer, 0, password_bytes.length);

        return B64Encode(rc4_buffer);
    }

    /**
     * Decode a password/string with using the given key and base64. This
     * process includes using the RC4 algorithm.
     *
     * @param key a string value
     * @param password a string value
     * @return String
     */
    public static String decode(String key, String password) {
        byte[] decoded_b64 = B64Decode(password);

        Rc4Cipher rc4 = new Rc4Cipher(key.getBytes());

        byte[] clear_buffer = new byte[decoded_b64.length];
        rc4.decrypt(decoded_b64, 0, clear_buffer, 0, decoded_b64.length);

        return new String(clear_buffer);
    }

}
