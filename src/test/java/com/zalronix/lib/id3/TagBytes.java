package com.zalronix.lib.id3;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** builds the bytes of ID3v2.3 tags and frames for the tests */
class TagBytes {
	/**
	 * Text data starts with its encoding byte; 0 is ISO-8859-1.
	 */
	static final byte[] TITLE = frame("TIT2", 0, "\0Title");
	/** two T-frames, one other frame and padding; its size needs all of a synchsafe byte */
	static final byte[] SONG = tag(3, 0, TITLE, frame("TPE1", 0, "\0Artist"), frame("APIC", 0, "picture"), new byte[200]);

	/** a frame whose data bytes are the chars of data (0 to 255) */
	static byte[] frame(String id, int flags, String data) {
		int n = data.length();
		// Frame sizes are plain big-endian, not synchsafe.
		byte[] size = { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n };
		// A frame header is always 10 bytes: id, size, then two flag bytes.
		return cat(id.getBytes(), size, new byte[] { (byte) (flags >> 8), (byte) flags }, data.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** a tag header of the given version and flags, followed by the parts */
	static byte[] tag(int version, int flags, byte[]... parts) {
		byte[] body = cat(parts);
		// The byte after the version is the revision, always 0 here.
		return cat(new byte[] { 'I', 'D', '3', (byte) version, 0, (byte) flags }, synchsafe(body.length), body);
	}

	static byte[] synchsafe(int n) {
		// Only sizes below 2^28 fit; higher bits are dropped.
		return new byte[] { (byte) (n >> 21 & 0x7F), (byte) (n >> 14 & 0x7F), (byte) (n >> 7 & 0x7F), (byte) (n & 0x7F) };
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < parts.length; i++) {
			out.write(parts[i], 0, parts[i].length);
		}
		return out.toByteArray();
	}
}
