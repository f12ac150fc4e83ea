/*
 * Checks NetDataTypeTransform's byte conversions and the package header built by Client. The
 * number tests cover little-endian int, short, char and long round trips, and the big-endian
 * fields read from a stream frame. The other tests cover text that is UTF-8 and ends at a zero
 * byte, a stream read that throws once the input is used up, and a header that NetPackage parses
 * back.
 */
package com.lo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lo.client.Client;
import com.lo.struct.NetPackage;
import com.lo.struct.VideoFrame;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/**
 * The byte rules every HCS message rests on: little-endian structs, big-endian stream frame
 * fields, zero-ended UTF-8 text, and the 16-byte package header.
 */
public class NetDataTypeTransformTest {

	/**
	 * Each int is cast to a byte, so values such as 0xFF and 0x80 keep only their low 8 bits.
	 */
	private static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			r[i] = (byte) v[i];
		}
		return r;
	}

	@Test
	public void numbersAreLittleEndianAndRoundTrip() {
		// 0x01020304 comes out lowest byte first: 04 03 02 01.
		assertArrayEquals(b(4, 3, 2, 1), NetDataTypeTransform.intToBytes(0x01020304));
		for (int v : new int[] { Integer.MIN_VALUE, -1, 0, Integer.MAX_VALUE }) {
			assertEquals(v, NetDataTypeTransform.bytesToInt(NetDataTypeTransform.intToBytes(v)));
		}
		// Offset 1 skips the leading 9 and reads the next four bytes.
		assertEquals(0x01020304, NetDataTypeTransform.bytesToInt(b(9, 4, 3, 2, 1), 1));
		assertArrayEquals(b(0x61, 0x80), NetDataTypeTransform.shortToBytes((short) 0x8061));
		assertEquals((short) 0x8061, NetDataTypeTransform.bytesToShort(b(0x61, 0x80), 0));
		// The same bytes read as signed give -32671 and as unsigned 0x8061 = 32865.
		assertEquals(0x8061, NetDataTypeTransform.bytesToUShort(b(0x61, 0x80), 0));
		assertArrayEquals(b(0x03, 0x86), NetDataTypeTransform.charToBytes('\u8603'));
		byte[] l = NetDataTypeTransform.longToBytes(0xFFFFFFFFL);
		// Eight bytes, low half first; bytesTo32BitLong reads the first four unsigned, so
		// 0xFFFFFFFF stays positive.
		assertArrayEquals(b(0xFF, 0xFF, 0xFF, 0xFF, 0, 0, 0, 0), l);
		assertEquals(0xFFFFFFFFL, NetDataTypeTransform.bytesTo32BitLong(l, 0));
	}

	@Test
	public void streamFrameFieldsAreBigEndian() {
		byte[] frame = b(0x24, 0x00, 0x00, 0x0C, 0x00, 0x00, 0x01, 0x02, 0x80, 0x60);
		// Bytes 2 and 3 (00 0C) read big-endian give 12, and bytes 4 to 7 (00 00 01 02) give
		// 0x0102 = 258.
		assertEquals(0x000C, NetDataTypeTransform.bytesToChar(frame, 2));
		assertEquals(0x0102, NetDataTypeTransform.bytesToIntBigEndian(frame, 4));
		assertEquals(0x8060, NetDataTypeTransform.bytesToChar(b(0x80, 0x60)));
		// Bytes 8 and 9 (80 60) give a NAL header that is negative as a short.
		assertEquals((short) 0x8060, new VideoFrame(frame).getNalHeader());
	}

	@Test
	public void textIsUtf8EndedByZero() {
		assertEquals(0, NetDataTypeTransform.stringToBytes(null).length);
		assertEquals("温度", NetDataTypeTransform.bytesToString(NetDataTypeTransform.stringToBytes("温度")));
		// Reading stops at the first zero byte, so the trailing 'c' is dropped.
		assertEquals("ab", NetDataTypeTransform.bytesToString(b('a', 'b', 0, 'c')));
	}

	@Test
	public void readGivesOneReadAndThrowsAtEnd() throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(b(1, 2, 3));
		// The first call returns all three bytes; the second finds the stream used up and must
		// throw.
		assertArrayEquals(b(1, 2, 3), NetDataTypeTransform.inputStreamToByte(in));
		try {
			NetDataTypeTransform.inputStreamToByte(in);
			fail("no exception at end of stream");
		} catch (IOException expected) {
		}
	}

	@Test
	public void clientHeaderParsesBack() throws Exception {
		Method buildData = Client.class.getDeclaredMethod("build_data", int.class, byte[].class);
		buildData.setAccessible(true);
		// build_data is private, hence reflection; a 3-byte payload after the 16-byte header gives
		// 19 bytes.
		byte[] sent = (byte[]) buildData.invoke(Client.getInstance(), 0x8101, b(7, 8, 9));
		assertEquals(19, sent.length);
		// The header's magic number is written little-endian, so getHeader reads back 0xE39FF93E.
		assertArrayEquals(b(0x3E, 0xF9, 0x9F, 0xE3), Arrays.copyOf(sent, 4));
		NetPackage head = new NetPackage(Arrays.copyOf(sent, 16));
		assertEquals(0xE39FF93E, head.getHeader());
		assertEquals(0x8101, head.getType());
		assertEquals(0, head.getRev());
		assertEquals(3, head.getData_len());
		assertArrayEquals(b(7, 8, 9), Arrays.copyOfRange(sent, 16, 19));
	}
}
