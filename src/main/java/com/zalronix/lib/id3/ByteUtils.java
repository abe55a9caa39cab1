/*
 * Converts between 4-byte big-endian arrays and longs, and between plain integers and the packed
 * form that keeps 7 bits per byte, which the tag size uses. Tag.Header reads its size through
 * byte4ToLong and then compress, and writes it back through decompress and then longToByte4. main
 * runs that round trip on one sample value and prints the bytes in hex.
 */
package com.zalronix.lib.id3;

public class ByteUtils {

	/** turns 4 bytes into a unsigned <code>long</code> */
	public static long byte4ToLong(byte[] b, int offset) {
		// Each step shifts the earlier bytes up 8 bits and then ORs in the next byte, so 00 00 05
		// 35 gives 1333. The 0xFF mask stops a negative byte from sign-extending. offset+3 must
		// lie inside b.
		long l = 0;
		for (int i = 0; i < 4; i++) {
			l <<= 8;
			l |= 0xFF & b[offset + i];
		}
		return l;
	}

	/** turns the low 4 bytes of a <code>long</code> into a big-endian byte array */
	public static byte[] longToByte4(long l) {
		byte[] b = new byte[4];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (0xff & (l >> ((3 - i) * 8)));
		}
		return b;
	}

	private static byte[] longToByte8(long l) {
		byte[] b = new byte[8];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (0xff & (l >> ((7 - i) * 8)));
		}
		return b;
	}

	/** split bytes into parts and compress */
	public static long compress(long l) {
		long c = 0;
		// Takes the low 7 bits of each byte and closes the gaps between them. For 0x535 (1333),
		// byte 0 gives 0x35 and byte 1 gives 0x500 shifted right by 1, which is 0x280, for a total
		// of 693.
		for (int i = 0; i < 4; i++) {
			c |= (((0x7F << (8 * i)) & l) >> (i));
		}
		return c;
	}

	/** spread the bits back out into 7-bit parts per byte */
	public static long decompress(long l) {
		long d = 0;
		for (int i = 0; i < 4; i++) {
			// Moves each 7-bit group i left by i bits, the inverse of compress, so 693 (0x2B5)
			// becomes 0x35 | 0x500 = 1333. Bits from 28 up are dropped.
			d |= (((0x7F << (7 * i)) & l) << (i));
		}
		return d;
	}

	/** test code */
	public static void main(String[] args) {
		long l = 1333;
		byte[] l_b = longToByte4(l);
		examine(l_b);
		System.out.println("original is " + l);

		long l_com = compress(l);
		byte[] l_com_b = longToByte4(l_com);
		examine(l_com_b);
		System.out.println("compressed is " + l_com);

		long l_dec = decompress(l_com);
		byte[] l_dec_b = longToByte4(l_dec);
		examine(l_dec_b);
		System.out.println("decompressed is " + l_dec);
	}

	private static void examine(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			System.out.print(byteToString(b[i]) + " ");
		}
		System.out.println("");
	}

	private static String nibbleToString(int lo) {
		if (lo < 10) {
			return lo + "";
		}
		switch (lo) {
		//@formatter:off
			case 10: return "a";
			case 11: return "b";
			case 12: return "c";
			case 13: return "d";
			case 14: return "e";
			case 15: return "f";
			default: throw new RuntimeException("Unexpected " + lo);
			//@formatter:on
		}
	}

	private static String byteToString(int b) {
		// The mask turns a negative byte value into 0 to 255, so both nibbles fall in the 0 to 15
		// range that nibbleToString accepts.
		b &= 0xff;
		int hi = (0xff & (b >> 4));
		int lo = (0xff & (b & 0xf));
		return "0x" + nibbleToString(hi) + nibbleToString(lo);
	}

}
