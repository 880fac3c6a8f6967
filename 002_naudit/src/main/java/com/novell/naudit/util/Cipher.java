package com.novell.naudit.util;

/**
 * This class is used as the base class for ciphers.
 */
public abstract class Cipher extends CryptoUtils {

    /** The key size. */
    public int keySize;
    
    /**
     * Constructs the Cipher object.
     *
     * @param keySize key size
     */
    public Cipher(int keySize) {
        this.keySize = keySize;
    }

    /**
     * Returns the size of the key.
     *
     * @return the size of the key
     */
    public int keySize() {
        return keySize;
    }

    /**
     * Sets to use specify key.
     *
     * @param key - the key used to crypt the data
     */
    public abstract void setKey(byte[] key);

    /**
     * Sets to use specify key string
     * @param key - the key used to crypt the data.
     *
     */
    public void setKey(String key) {
        setKey(makeKey(key));
    }

    /**
     * Rules used to transform key string into a byte array
     * @param key key value in a string
     * @return byte[]
     */
    public byte[] makeKey(String key) {
        byte bb[];
        if (keySize == 0) {
            bb = new byte[key.length()];
        } else {
            bb = new byte[keySize];
        }

        int i;

        for (i = 0; i < bb.length; i++) {
            bb[i] = 0;
        }

        int j = 0;

        for (i = 0; i < key.length(); i++) {
            bb[j] ^= (byte) key.charAt(i);
            j = (j + 1) % bb.length;
        }

        return bb;
    }

}
