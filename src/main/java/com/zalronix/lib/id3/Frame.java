/*
 * Holds one frame of a tag: a parsed 10-byte header, optional per-frame extras and the body bytes.
 * Tag builds frames while parsing and writes them back through write. write first recomputes the
 * header's size from the body and the extras, so header, extras and body always go out consistent
 * and in that order.
 */
package com.zalronix.lib.id3;

import java.io.IOException;
import java.io.OutputStream;

public class Frame {
	private Header header;
	private ExtendedHeader extHeader;
	private byte[] data;

	public Frame(Header header, ExtendedHeader extHeader, byte[] data) {
		this.header = header;
		this.extHeader = extHeader;
		this.data = data;
	}

	public String toString() {
		return getHeader().getId();
	}

	public void write(OutputStream out) throws IOException {
		// The size counts the extras plus the body, not the 10 header bytes. For example, 20 body
		// bytes with a compression field give 24.
		header.frameSize = data.length + extHeader.size();
		header.write(out);
		extHeader.write(out);
		out.write(data);
		out.flush();
	}

	public Header getHeader() {
		return header;
	}

	public ExtendedHeader getExtendedHeader() {
		return extHeader;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] b) {
		data = b;
	}

	static class Header {
		private String id;
		private long frameSize;
		private byte[] flags = new byte[2];

		/**
		 * fdata must hold at least 10 bytes: bytes 0-3 are the ID, bytes 4-7 a plain big-endian
		 * size, and bytes 8-9 two flag bytes.
		 */
		public Header(byte[] fdata) {
			id = new String(fdata, 0, 4);
			frameSize = ByteUtils.byte4ToLong(fdata, 4);
			flags[0] = fdata[8];
			flags[1] = fdata[9];
		}

		public void write(OutputStream out) throws IOException {
			// getBytes uses the platform default charset, so the ID is expected to be 4
			// single-byte characters.
			out.write(id.getBytes());
			out.write(ByteUtils.longToByte4(frameSize));
			out.write(flags);
			out.flush();
		}

		public String getId() {
			return id;
		}

		public boolean isTextFrame() {
			return getId().startsWith("T");
		}

		public long getFrameSize() {
			return frameSize;
		}

		public void setFrameSize(long size) {
			frameSize = size;
		}

		public boolean tagAlterPreservation_discard() {
			return (flags[0] & (1 << 7)) > 0;
		}

		public boolean fileAlterPreservation_discard() {
			return (flags[0] & (1 << 6)) > 0;
		}

		public boolean readOnly() {
			return (flags[0] & (1 << 5)) > 0;
		}

		public boolean compressed() {
			return (flags[1] & (1 << 7)) > 0;
		}

		public boolean encrypted() {
			return (flags[1] & (1 << 6)) > 0;
		}

		public boolean grouped() {
			return (flags[1] & (1 << 5)) > 0;
		}
	}

	static class ExtendedHeader {
		/**
		 * size() counts only the non-null fields and assumes the 4, 1 and 1 byte lengths that Tag
		 * reads. write emits them in the same order in which Tag reads them.
		 */
		private byte[] compression = null;
		private byte[] encryption = null;
		private byte[] grouping = null;

		public ExtendedHeader() {
		}

		public void setCompression(byte[] b) {
			compression = b;
		}

		public void setEncryption(byte[] b) {
			encryption = b;
		}

		public void setGrouping(byte[] b) {
			grouping = b;
		}

		public long size() {
			long size = 0;
			size += (compression == null ? 0 : 4);
			size += (encryption == null ? 0 : 1);
			size += (grouping == null ? 0 : 1);
			return size;
		}

		public void write(OutputStream out) throws IOException {
			if (compression != null) {
				out.write(compression);
			}
			if (encryption != null) {
				out.write(encryption);
			}
			if (grouping != null) {
				out.write(grouping);
			}
			out.flush();
		}
	}
}
