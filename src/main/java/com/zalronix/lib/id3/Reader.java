/*
 * Reads one tag from the start of a stream. It reads a 10-byte header, then an extended header
 * when the header's flag calls for one, then exactly the rest of the declared tag size as frame
 * data. It hands that data to Tag to split into frames and leaves the stream just after the tag.
 */
package com.zalronix.lib.id3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Reader {

	private static final boolean verbose =
	//@formatter:off
			System.getProperty("verbose") != null
			//@formatter:on
	;

	public Tag read(InputStream in) throws IOException {
		byte[] basicHeader = new byte[10];
		int read = in.read(basicHeader);
		if (read != 10) {
			throw new IOException("Expected 10 bytes.");
		}
		Tag.Header tagHeader = new Tag.Header(basicHeader);
		if (verbose) {
			System.out.println("read tagHeader");
		}

		Tag.ExtendedHeader extTagHeader = new Tag.ExtendedHeader();
		if (tagHeader.extended()) {
			extTagHeader = new Tag.ExtendedHeader(in);
		}
		if (verbose) {
			System.out.println("extended header=" + extTagHeader.size());
		}

		// The tag size includes the extended header, so it is subtracted here. For example, a size
		// of 693 with a 10-byte extended header leaves 683.
		long sizeToRead = tagHeader.getTagSize() - extTagHeader.size();
		if (verbose) {
			System.out.println("attempt to read rest of tag " + sizeToRead);
		}
		if (sizeToRead < 0) {
			throw new IOException("Reported tag size is too small.");
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		long remaining = sizeToRead;
		while (remaining > 0) {
			read = in.read(chunk, 0, (int) Math.min(chunk.length, remaining));
			if (read < 0) {
				break;
			}
			buffer.write(chunk, 0, read);
			remaining -= read;
		}

		if (remaining != 0) {
			throw new IOException("Expected " + sizeToRead + " bytes.");
		}
		return new Tag(tagHeader, extTagHeader, buffer.toByteArray());
	}

}
