package com.novell.naudit.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** What one side writes with Util the other side reads back. */
class UtilTest
{
	@Test
	void littleEndianIntsOnTheSocketsReadBackOnBothPaths() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeInt(Util.getLEInt(0x0100474C));
		byte[] wire = bytes.toByteArray();
		assertArrayEquals(new byte[] { 0x4C, 0x47, 0x00, 0x01 }, wire);
		assertArrayEquals(wire, Util.getLEBytes(0x0100474C));
		assertEquals(0x0100474C, Util.getBEInt(new DataInputStream(new ByteArrayInputStream(wire)).readInt()));
		assertEquals(0x0100474C, Util.getBEInt(wire, 0));
		assertEquals(-2, Util.getBEInt(Util.getLEBytes(-2), 0));
	}

	@Test
	void cacheFileIntsAreInHostOrderAndReadBack() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeInt(Util.getNativeInt(4542));
		byte[] file = bytes.toByteArray();
		assertEquals(4542, ByteBuffer.wrap(file).order(ByteOrder.nativeOrder()).getInt());
		assertEquals(4542, Util.getBEIntFromNative(new DataInputStream(new ByteArrayInputStream(file)).readInt()));
	}

	@Test
	void stringsEndAtTheFirstZeroWithinTheLimit()
	{
		byte[] block = "app\0host\0".getBytes(StandardCharsets.UTF_8);
		assertEquals(3, Util.getByteOffset((byte) 0, block, 0, block.length));
		assertEquals(-1, Util.getByteOffset((byte) 0, block, 4, 8));
		assertEquals("app", Util.parseString(0, 255, block));
		assertEquals("ho", Util.parseString(4, 2, block));
		assertEquals("host", Util.parseString(4, -1, block));
		assertEquals("", Util.parseString(20, -1, block));
	}
}
