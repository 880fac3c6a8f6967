package com.novell.naudit.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Byte-order, string and credential helpers for the cache and log-server protocols. Every
 * multi-byte int on those sockets is little-endian, while DataInput/DataOutput are big-endian.
 */
public class Util
{
	private static final boolean LITTLE_ENDIAN_HOST = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

	/** Value to hand to writeInt so that the int goes out little-endian. */
	public static int getLEInt(int value)
	{
		return Integer.reverseBytes(value);
	}

	/** Value of a little-endian int that readInt returned. */
	public static int getBEInt(int value)
	{
		return Integer.reverseBytes(value);
	}

	/** Decodes the four bytes at off, low byte first. */
	public static int getBEInt(byte[] b, int off)
	{
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
	}

	/** The four bytes of value, low byte first. */
	public static byte[] getLEBytes(int value)
	{
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	/** Value to hand to writeInt so that the int is stored in host order. */
	public static int getNativeInt(int value)
	{
		return LITTLE_ENDIAN_HOST ? Integer.reverseBytes(value) : value;
	}

	/** Value of a host-order int that readInt returned; the inverse of getNativeInt. */
	public static int getBEIntFromNative(int value)
	{
		return LITTLE_ENDIAN_HOST ? Integer.reverseBytes(value) : value;
	}

	/** Absolute index of the first d in b from start up to end (exclusive), or -1. */
	public static int getByteOffset(byte d, byte[] b, int start, int end)
	{
		for (int i = start; i < Math.min(end, b.length); i++)
		{
			if (b[i] == d)
				return i;
		}
		return -1;
	}

	/** UTF-8 text from off up to the first 0 byte, at most max bytes (max below 0: no limit). */
	public static String parseString(int off, int max, byte[] b)
	{
		if (off >= b.length)
			return "";
		int end = max < 0 ? b.length : Math.min(b.length, off + max);
		int zero = getByteOffset((byte) 0, b, off, end);
		return new String(b, off, (zero == -1 ? end : zero) - off, StandardCharsets.UTF_8);
	}

	/** The first certificate block of pem; bare base64 is wrapped in the markers. */
	public static String parseCertificate(String pem)
	{
		String begin = "-----BEGIN CERTIFICATE-----";
		String end = "-----END CERTIFICATE-----";
		int start = pem.indexOf(begin);
		int stop = pem.indexOf(end, Math.max(start, 0));
		if (start == -1 || stop == -1)
			return begin + "\n" + pem.trim() + "\n" + end + "\n";
		return pem.substring(start, stop + end.length()) + "\n";
	}

	/** PKCS#8 DER of a PEM private key; a PKCS#1 "RSA PRIVATE KEY" is wrapped into PKCS#8. */
	public static byte[] getPrivateKeyDer(String pem)
	{
		boolean pkcs1 = pem.contains("BEGIN RSA PRIVATE KEY");
		String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		byte[] der = Base64.getDecoder().decode(body);
		if (!pkcs1)
			return der;
		// version 0, AlgorithmIdentifier rsaEncryption with NULL parameters
		byte[] header = { 0x02, 0x01, 0x00, 0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86,
			(byte) 0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00 };
		ByteArrayOutputStream inner = new ByteArrayOutputStream();
		inner.writeBytes(header);
		writeDer(inner, 0x04, der);
		ByteArrayOutputStream outer = new ByteArrayOutputStream();
		writeDer(outer, 0x30, inner.toByteArray());
		return outer.toByteArray();
	}

	private static void writeDer(ByteArrayOutputStream out, int tag, byte[] content)
	{
		out.write(tag);
		int len = content.length;
		if (len < 0x80)
			out.write(len);
		else
		{
			int bytes = len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
			out.write(0x80 | bytes);
			for (int i = bytes - 1; i >= 0; i--)
				out.write(len >> (8 * i));
		}
		out.writeBytes(content);
	}

	/** Two lower-case hex digits. */
	public static String byteToHex(byte b)
	{
		return String.format("%02x", b & 0xFF);
	}

	/** Creates the folder and its parents. */
	public static void makePath(String dir)
	{
		new File(dir).mkdirs();
	}

	/** Local IPv4 address of the connection's socket, first octet in the high byte. */
	public static int getLocalIPAddress(SLSConnection connection)
	{
		InetAddress address = connection.getSocket().getLocalAddress();
		byte[] a = address.getAddress();
		if (a.length != 4)
			return 0;
		return (a[0] & 0xFF) << 24 | (a[1] & 0xFF) << 16 | (a[2] & 0xFF) << 8 | (a[3] & 0xFF);
	}
}
