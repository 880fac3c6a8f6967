package com.novell.naudit.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PasswordEncodingTest
{
	/** RC4 with the user name as key, then Base64; decoding takes MIME text with line breaks. */
	@Test
	void encodesWithRc4AndBase64()
	{
		// the published RC4 test vectors: "Key"/"Plaintext" -> BBF316E8D940AF0AD3, "Wiki"/"pedia" -> 1021BF0420
		assertEquals("u/MW6NlArwrT", PasswordEncoding.encode("Key", "Plaintext"));
		assertEquals("ECG/BCA=", PasswordEncoding.encode("Wiki", "pedia"));
		assertEquals("Plaintext", PasswordEncoding.decode("Key", "u/MW\r\n6NlArwrT"));
	}
}
