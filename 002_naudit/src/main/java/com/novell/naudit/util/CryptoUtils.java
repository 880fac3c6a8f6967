package com.novell.naudit.util;

/**
 * The base class of the ciphers.
 */
public class CryptoUtils {
}
