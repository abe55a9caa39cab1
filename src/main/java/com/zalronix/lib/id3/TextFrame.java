package com.zalronix.lib.id3;

public class TextFrame extends Frame {
	public TextFrame(String id, String value) {
		this(makeHeader(id, value.length()), new ExtendedHeader(), null);
		setValue(value);
	}

	public TextFrame(Frame.Header header, Frame.ExtendedHeader extHeader, byte[] data) {
		super(header, extHeader, data);
	}

	public String getValue() {
		return new String(super.getData(), 1, super.getData().length - 1);
	}

	@Override
	public void setData(byte[] b) {
		setValue(new String(b));
	}

	public void setValue(String s) {
		byte[] sb = s.getBytes();
		byte[] data = new byte[sb.length + 1];
		data[0] = 0;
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
