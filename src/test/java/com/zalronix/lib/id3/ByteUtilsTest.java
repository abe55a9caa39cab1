/*
 * Checks the synchsafe conversions of ByteUtils in both directions on one value, and that its main
 * method prints the expected byte dump and results.
 */
package com.zalronix.lib.id3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ByteUtilsTest {

	@Test
	public void compressesAndDecompressesSynchsafeValues() {
		// The four 7-bit groups 0x55, 0x73, 0x3D and 0x71 join into the 28 bits 0xABCDEF1.
		assertEquals(0x0ABCDEF1L, ByteUtils.compress(0x55733D71L));
		assertEquals(0x55733D71L, ByteUtils.decompress(0x0ABCDEF1L));
	}

	@Test
	public void mainPrintsItsCheck() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			ByteUtils.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String s = printed.toString();
		assertTrue(s, s.contains("0x00 0x00 0x02 0xb5 \ncompressed is 693\n") && s.contains("decompressed is 1333"));
	}
}
