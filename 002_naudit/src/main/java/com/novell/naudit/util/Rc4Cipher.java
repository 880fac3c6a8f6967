package com.novell.naudit.util;

/**
 * The RC4 stream cipher. Encryption and decryption are the same operation and go on with the
 * key stream where the previous call stopped.
 */
public class Rc4Cipher extends Cipher {

    /** The permutation of all byte values. */
    private int[] state = new int[256];

    private int x;

    private int y;

    /**
     * Constructs the cipher with the given key.
     *
     * @param key - the key used to crypt the data
     */
    public Rc4Cipher(byte[] key) {
        super(key.length);
        setKey(key);
    }

    /**
     * Sets to use specify key.
     *
     * @param key - the key used to crypt the data
     */
    public void setKey(byte[] key) {
        int i, j = 0;

        for (i = 0; i < 256; i++) {
            state[i] = i;
        }
        for (i = 0; i < 256; i++) {
            j = (j + state[i] + (key[i % key.length] & 0xff)) & 0xff;
            int t = state[i];
            state[i] = state[j];
            state[j] = t;
        }
        x = 0;
        y = 0;
    }

    /**
     * Encrypts len bytes of clearText from clearOff into cipherText at cipherOff.
     */
    public void encrypt(byte[] clearText, int clearOff, byte[] cipherText, int cipherOff, int len) {
        for (int i = 0; i < len; i++) {
            x = (x + 1) & 0xff;
            y = (y + state[x]) & 0xff;
            int t = state[x];
            state[x] = state[y];
            state[y] = t;
            cipherText[cipherOff + i] = (byte) (clearText[clearOff + i] ^ state[(state[x] + state[y]) & 0xff]);
        }
    }

    /**
     * Decrypts len bytes of cipherText from cipherOff into clearText at clearOff.
     */
    public void decrypt(byte[] cipherText, int cipherOff, byte[] clearText, int clearOff, int len) {
        encrypt(cipherText, cipherOff, clearText, clearOff, len);
    }
}
