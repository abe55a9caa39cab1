/*
 * A frame whose body is text: the first byte selects the encoding and the remaining bytes are the
 * string.
 */
package com.zalronix.lib.id3;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class TextFrame extends Frame {
	public TextFrame(String id, String value) {
		// The body starts null and is filled by setValue. The header size taken from
		// value.length() is replaced when Frame.write recomputes it.
		this(makeHeader(id, value.length()), new ExtendedHeader(), null);
		setValue(value);
	}

	public TextFrame(Frame.Header header, Frame.ExtendedHeader extHeader, byte[] data) {
		super(header, extHeader, data);
	}

	public String getValue() {
		byte[] b = super.getData();
		// Byte 0 selects the charset: 1 gives UTF-16, 2 gives UTF-16BE, 3 gives UTF-8 and any
		// other value gives ISO-8859-1. An empty body throws.
		Charset cs = b[0] == 1 ? StandardCharsets.UTF_16 : b[0] == 2 ? StandardCharsets.UTF_16BE : b[0] == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
		return new String(b, 1, b.length - 1, cs);
	}

	@Override
	public void setData(byte[] b) {
		setValue(new String(b));
	}

	public void setValue(String s) {
		// Uses ISO-8859-1 with marker 0 when every character fits, otherwise UTF-16 with marker 1.
		// For example, "abc" becomes 00 61 62 63.
		boolean latin = StandardCharsets.ISO_8859_1.newEncoder().canEncode(s);
		byte[] sb = s.getBytes(latin ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_16);
		byte[] data = new byte[sb.length + 1];
		data[0] = (byte) (latin ? 0 : 1);
		System.arraycopy(sb, 0, data, 1, sb.length);
		super.setData(data);
	}

	private static Frame.Header makeHeader(String id, long length) {
		if (id.length() > 4) {
			throw new RuntimeException("id field too long: " + id);
		}
		byte[] b = new byte[10];
		byte[] b_id = id.getBytes();
		for (int i = 0; i < 4; i++) {
			b[i] = b_id[i];
		}
		byte[] b_length = ByteUtils.longToByte4(length);
		for (int i = 0; i < 4; i++) {
			b[i + 4] = b_length[i];
		}
		b[8] = 0;
		b[9] = 0;

		return new Frame.Header(b);
	}
}
