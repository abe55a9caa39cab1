/*
 * Parses the frame area of a tag into a table of frames keyed by ID, and writes the whole tag back
 * out. Reader supplies the parsed header, the extended header and the frame bytes. The constructor
 * walks those bytes frame by frame, building a TextFrame for IDs that start with T and a plain
 * Frame otherwise. write adds a marker frame, re-encodes the size and emits header, extended
 * header and every frame. originalTagLength records how many bytes the tag took in the input, so
 * the data after it can be found.
 */
package com.zalronix.lib.id3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class Tag {
	private static final boolean verbose =
	//@formatter:off
			System.getProperty("verbose") != null
			//@formatter:on
	;

	public static int MAX_VERSION = 3;

	private final long originalTagLength;
	private Header header = null;
	private ExtendedHeader extHeader = null;
	/**
	 * The table is keyed by frame ID, so a later frame with the same ID replaces an earlier one.
	 * write emits frames in the table's enumeration order, not in input order.
	 */
	private Hashtable frames = new Hashtable();

	/** create a tag using a given header/extended header and frame data */
	public Tag(Header header, ExtendedHeader extHeader, byte[] data) throws IOException {
		this.header = header;
		this.extHeader = extHeader;
		// This adds 10 header bytes, the extended header and the frame area, for example 10 + 0 +
		// 693 = 703 bytes to skip to reach what follows the tag.
		this.originalTagLength = 10 + extHeader.size() + data.length;

		if (verbose) {
			System.out.println("original tag length is " + originalTagLength);
		}

		// slurp up the data and try to interpret each frame.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int bytesRead = 0;
		while (bytesRead < data.length) {
			byte[] b_fheader = new byte[10];
			int read = in.read(b_fheader);
			bytesRead += read;
			if (read != 10) {
				throw new IOException("Expected 10 bytes.");
			}
			Frame.Header frameHeader = new Frame.Header(b_fheader);
			if (verbose) {
				System.out.println("header declares id=" + frameHeader.getId());
			}
			// A zero size is treated as the end of the frames: bytesRead jumps to the end, so the
			// rest of data is skipped.
			if (frameHeader.getFrameSize() == 0) {
				if (verbose) {
					System.out.println("header claims zero byte frame.");
				}
				bytesRead = data.length;
				continue;
			}

			Frame.ExtendedHeader extFrameHeader = new Frame.ExtendedHeader();

			// The optional fields follow the header in this order: 4 bytes when compressed, 1 when
			// encrypted and 1 when grouped. They count toward the frame size.
			if (frameHeader.compressed()) {
				if (verbose) {
					System.out.println("header claims compression.");
				}
				byte[] b_compression = new byte[4];
				read = in.read(b_compression);
				bytesRead += read;
				if (read != 4) {
					throw new IOException("Expected 4 bytes.");
				}
				extFrameHeader.setCompression(b_compression);
			}

			if (frameHeader.encrypted()) {
				if (verbose) {
					System.out.println("header claims encyrption.");
				}
				byte[] b_encryption = new byte[1];
				read = in.read(b_encryption);
				bytesRead += read;
				if (read != 1) {
					throw new IOException("Expected 1 byte.");
				}
				extFrameHeader.setEncryption(b_encryption);
			}

			if (frameHeader.grouped()) {
				if (verbose) {
					System.out.println("header claims grouping.");
				}
				byte[] b_grouping = new byte[1];
				read = in.read(b_grouping);
				bytesRead += read;
				if (read != 1) {
					throw new IOException("Expected 1 byte.");
				}
				extFrameHeader.setGrouping(b_grouping);
			}

			// For example, a frame size of 24 with a 4-byte compression field leaves 20 body
			// bytes. Bodies over 1 MiB are refused before the array is allocated.
			long sizeToRead = frameHeader.getFrameSize() - extFrameHeader.size();
			if (verbose) {
				System.out.println("will read rest of frame " + sizeToRead);
			}

			if (sizeToRead > 1024 * 1024) {
				throw new IOException("Reported tag size is too large.");
			}
			if (sizeToRead < 0) {
				throw new IOException("Reported tag size is too small.");
			}
			// A frame with no body is read past but not stored.
			if (sizeToRead == 0) {
				continue;
			}

			byte[] frameData = new byte[(int) sizeToRead];
			read = in.read(frameData);
			bytesRead += read;
			if (read != sizeToRead) {
				throw new IOException("Expected " + sizeToRead + " bytes, got " + read + ", " + frameHeader.getId());
			}

			Frame fr = frameHeader.isTextFrame()
			//@formatter:off
					? new TextFrame(frameHeader, extFrameHeader, frameData)
					: new Frame(frameHeader, extFrameHeader, frameData);
					//@formatter:on

			if (verbose && fr instanceof TextFrame) {
				System.out.println("text frame: {" + ((TextFrame) fr).getValue() + "}");
			}
			if (verbose) {
				System.out.println("end of while and bytesRead = " + bytesRead);
			}

			// put it into the table
			frames.put(frameHeader.getId(), fr);
		}
		in.close();
	}

	/** simple creation of a putting of data */
	public void putFrame(String id, String value) {
		// The header size set here is provisional because Frame.write recomputes it. Any frame
		// with the same ID is replaced.
		Frame fr = new TextFrame(id, value);
		// attempt to replace it
		frames.remove(id);
		frames.put(id, fr);
	}

	/** lookup a frame */
	public Frame getFrame(String id) {
		return (Frame) frames.get(id);
	}

	public Enumeration frameIds() {
		return frames.keys();
	}

	public long originalTagLength() {
		return originalTagLength;
	}

	public void write(OutputStream out) throws IOException {
		// Adds or replaces this text frame on every write, so writing also changes the tag.
		putFrame("YTAG", "Tag encoding by tagtool.example");
		byte[] b_frames = framesToBytes();
		// tagSize counts the frames and the extended header but not the 10 header bytes.
		// Header.write re-encodes it into 7-bit groups.
		header.tagSize = b_frames.length + extHeader.size();
		if (verbose) {
			System.out.println("write tagSize=" + header.tagSize);
		}
		header.write(out);
		extHeader.write(out);
		out.write(b_frames);
		out.flush();
	}

	private byte[] framesToBytes() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Enumeration e = frames.elements();
		while (e.hasMoreElements()) {
			((Frame) e.nextElement()).write(out);
		}
		out.flush();
		byte[] b = out.toByteArray();
		out.close();
		return b;
	}

	static class Header {
		private byte major, minor, flags;
		private long tagSize;

		public Header(byte[] hdata) throws IOException {
			// The "ID3" marker and then the major version at byte 3 are checked first. Bytes 6-9
			// hold the size at 7 bits per byte, so 00 00 05 35 decodes to 693.
			if (hdata[0] != 'I' || hdata[1] != 'D' || hdata[2] != '3') {
				throw new NotATagException();
			}
			major = hdata[3];
			if (major < 3 || major > MAX_VERSION) {
				throw new InvalidVersionException(major);
			}
			minor = hdata[4];
			flags = hdata[5];
			tagSize = ByteUtils.compress(ByteUtils.byte4ToLong(hdata, 6));
		}

		public void write(OutputStream out) throws IOException {
			out.write(new byte[] { 'I', 'D', '3', major, minor, flags });
			out.write(ByteUtils.longToByte4(ByteUtils.decompress(tagSize)));
			out.flush();
		}

		public long getTagSize() {
			return tagSize;
		}

		public boolean unsync() {
			return (flags & (1 << 7)) > 0;
		}

		public boolean extended() {
			return (flags & (1 << 6)) > 0;
		}

		public boolean experimental() {
			return (flags & (1 << 5)) > 0;
		}
	}

	static class ExtendedHeader {
		/**
		 * size stays null when the tag has no extended header, and both size() and write treat
		 * that null as absent.
		 */
		byte[] size = null;
		byte[] flags = new byte[2];
		byte[] sizeOfPadding = new byte[4];
		byte[] crc = null;

		public ExtendedHeader() {
		}

		public ExtendedHeader(InputStream in) throws IOException {
			this();
			size = new byte[4];
			int read = in.read(size);
			if (read != 4) {
				throw new IOException("Expected 4 bytes.");
			}
			read = in.read(flags);
			if (read != 2) {
				throw new IOException("Expected 2 bytes.");
			}
			read = in.read(sizeOfPadding);
			if (read != 4) {
				throw new IOException("Expected 4 bytes.");
			}
			// Bit 7 of the first flag byte adds a 4-byte CRC. The 4 stored size bytes are kept but
			// are not used to decide the length.
			if ((flags[0] & (1 << 7)) > 0) {
				crc = new byte[4];
				read = in.read(crc);
				if (read != 4) {
					throw new IOException("Expected 4 bytes.");
				}
			}
		}

		public void write(OutputStream out) throws IOException {
			if (size == null) {
				return;
			}
			out.write(size);
			out.write(flags);
			out.write(sizeOfPadding);
			if (crc != null) {
				out.write(crc);
			}
			out.flush();
		}

		public long size() {
			if (size == null) {
				return 0;
			}
			// The result is 10 fixed bytes, or 14 with a CRC, following what was read rather than
			// the stored size field.
			if (crc == null) {
				return 10;
			}
			return 14;
		}
	}

}
