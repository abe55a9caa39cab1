/*
 * Tests Reader and Tag together on bytes built by TagBytes. It covers reading frames and text,
 * rewriting an edited tag, rejecting wrong input, decoding each text encoding, frame flag bytes,
 * the extended header and the verbose trace. Most cases write a Tag and read the result again, so
 * each round trip checks write against read.
 */
package com.zalronix.lib.id3;

import static com.zalronix.lib.id3.TagBytes.SONG;
import static com.zalronix.lib.id3.TagBytes.TITLE;
import static com.zalronix.lib.id3.TagBytes.frame;
import static com.zalronix.lib.id3.TagBytes.tag;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class TagTest {
	static Tag read(byte[] b) throws IOException {
		return new Reader().read(new ByteArrayInputStream(b));
	}

	static byte[] write(Tag t) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		t.write(out);
		return out.toByteArray();
	}

	static String value(Tag t, String id) {
		return ((TextFrame) t.getFrame(id)).getValue();
	}

	/**
	 * Collects the frame ids as a set, so the checks ignore frame order.
	 */
	static HashSet ids(Tag t) {
		return new HashSet(Collections.list(t.frameIds()));
	}

	@Test
	public void readsTheFramesOfATag() throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(TagBytes.cat(SONG, "AUDIO".getBytes()));
		Tag t = new Reader().read(in);
		assertEquals(new HashSet(Arrays.asList("TIT2", "TPE1", "APIC")), ids(t));
		assertEquals("Title", value(t, "TIT2"));
		assertEquals("Artist", value(t, "TPE1"));
		assertFalse(t.getFrame("APIC") instanceof TextFrame);
		assertEquals("picture", new String(t.getFrame("APIC").getData()));
		// The length counts the 10-byte header, every frame and the 200 bytes of padding.
		assertEquals(SONG.length, t.originalTagLength());
		// The stream must sit on the first audio byte, so reading consumes exactly the tag and no
		// more.
		assertEquals('A', in.read());
	}

	@Test
	public void writesTheEditedTagWithItsYtagFrame() throws IOException {
		Tag t = read(tag(3, 0, TITLE, frame("TPE1", 0, "\0Artist"), frame("APIC", 0, "picture".repeat(20)), new byte[20]));
		t.putFrame("TALB", "Album");
		t.putFrame("TIT2", "New Title");
		((TextFrame) t.getFrame("TPE1")).setValue("Someone");
		byte[] b = write(t);
		// Bytes 6 to 9 must hold the synchsafe size of all bytes after the 10-byte header.
		assertArrayEquals(TagBytes.synchsafe(b.length - 10), Arrays.copyOfRange(b, 6, 10));
		Tag again = read(b);
		// Writing adds a YTAG frame that the read tag lacked.
		assertEquals(new HashSet(Arrays.asList("TIT2", "TPE1", "APIC", "TALB", "YTAG")), ids(again));
		assertEquals("Album", value(again, "TALB"));
		assertEquals("New Title", value(again, "TIT2"));
		assertEquals("Someone", value(again, "TPE1"));
		assertEquals("picture".repeat(20), new String(again.getFrame("APIC").getData()));
		assertEquals("\0Tag encoding by tagtool.example", new String(again.getFrame("YTAG").getData()));
		// The whole written array is one tag, with nothing after its declared size.
		assertEquals(b.length, again.originalTagLength());
	}

	@Test
	public void rejectsWhatIsNotAWholeVersion3Tag() {
		byte[] tag = tag(3, 0, TITLE);
		assertThrows(NotATagException.class, () -> read("MP3 audio data".getBytes()));
		InvalidVersionException e = assertThrows(InvalidVersionException.class, () -> read(tag(4, 0, TITLE)));
		assertEquals(4, e.getVersion());
		// A version 2 tag, with its 3-character frame id, is refused on the version byte.
		e = assertThrows(InvalidVersionException.class, () -> read(tag(2, 0, "TT2\0\0\6\0Title".getBytes())));
		assertEquals(2, e.getVersion());
		// Six bytes end before the size field, and one byte short leaves the frame incomplete.
		assertThrows(IOException.class, () -> read(Arrays.copyOf(tag, 6)));
		assertThrows(IOException.class, () -> read(Arrays.copyOf(tag, tag.length - 1)));
		// Byte 17 is the low byte of the TIT2 size, after the 10-byte tag header, the 4-byte id
		// and three high size bytes; raising 6 to 50 overruns the 16-byte body.
		byte[] overlong = tag.clone();
		overlong[17] = 50; // the frame declares more bytes than the tag holds
		assertThrows(IOException.class, () -> read(overlong));
	}

	@Test
	public void readsAndWritesTextInTheCharsetOfItsEncodingByte() throws IOException {
		// 0 ISO-8859-1, 1 UTF-16 with its byte order mark, 2 UTF-16BE, 3 UTF-8
		Tag t = read(tag(3, 0, frame("TPE1", 0, "\0Mot\u00f6rhead"), frame("TIT2", 0, "\1\u00ff\u00feC\0a\0f\0\u00e9\0"),
				frame("TALB", 0, "\2\0C\0a\0f\0\u00e9"), frame("TCON", 0, "\3Caf\u00c3\u00a9")));
		assertEquals("Mot\u00f6rhead", value(t, "TPE1"));
		assertEquals("Caf\u00e9", value(t, "TIT2"));
		assertEquals("Caf\u00e9", value(t, "TALB"));
		assertEquals("Caf\u00e9", value(t, "TCON"));
		// Café fits ISO-8859-1 and comes back with encoding byte 0, while the two CJK characters
		// do not and come back with encoding byte 1.
		t.putFrame("TALB", "Caf\u00e9");
		t.putFrame("TIT2", "\u6771\u4eac");
		Tag again = read(write(t));
		assertArrayEquals(new byte[] { 0, 'C', 'a', 'f', (byte) 0xE9 }, again.getFrame("TALB").getData());
		assertEquals(1, again.getFrame("TIT2").getData()[0]);
		assertEquals("\u6771\u4eac", value(again, "TIT2"));
	}

	@Test
	public void readsFrameFlagBytesAndStopsAtAZeroSizeFrame() throws IOException {
		// compression, encryption and grouping put 4, 1 and 1 bytes before the data
		byte[] flagged = frame("TXXX", 0xE0, "\0\0\1\0\5\7\0Value");
		// The zero-size XXXX frame ends reading, so the TPE1 after it never appears.
		Tag t = read(tag(3, 0, flagged, TITLE, frame("XXXX", 0, ""), frame("TPE1", 0, "\0Artist")));
		assertEquals(new HashSet(Arrays.asList("TXXX", "TIT2")), ids(t));
		// The 4 size bytes, 1 method byte and 1 group byte are skipped before the text is decoded.
		assertEquals("Value", value(t, "TXXX"));
		assertEquals("Title", value(t, "TIT2"));
		Tag again = read(write(t));
		assertEquals("Value", value(again, "TXXX"));
		// All six flag bytes are kept on the frame through the rewrite.
		assertEquals(6, again.getFrame("TXXX").getExtendedHeader().size());
	}

	@Test
	public void readsAndWritesTheExtendedHeader() throws IOException {
		// Tag flag 0x40 marks an extended header: the first has size 6, zero flags and a padding
		// size, the second has size 10, flag 0x80 and four more bytes.
		byte[][] extended = { { 0, 0, 0, 6, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 10, (byte) 0x80, 0, 0, 0, 0, 0, 1, 2, 3, 4 } };
		for (int i = 0; i < extended.length; i++) {
			byte[] tag = tag(3, 0x40, extended[i], TITLE);
			Tag t = read(tag);
			assertEquals("Title", value(t, "TIT2"));
			assertEquals(tag.length, t.originalTagLength());
			byte[] b = write(t);
			assertArrayEquals(extended[i], Arrays.copyOfRange(b, 10, 10 + extended[i].length));
			assertEquals("Title", value(read(b), "TIT2"));
		}
	}

	@Test
	public void verbosePrintsTheParsersTrace() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		System.setProperty("verbose", "");
		// a loader of its own, so that Reader and Tag see the property as they start
		URL classes = Reader.class.getProtectionDomain().getCodeSource().getLocation();
		// A null parent leaves only the bootstrap loader above it, so Reader and Tag are loaded
		// again from the class path entry instead of reused.
		try (URLClassLoader fresh = new URLClassLoader(new URL[] { classes }, null)) {
			Class reader = fresh.loadClass(Reader.class.getName());
			System.setOut(new PrintStream(trace));
			// Reflection is needed because this Reader class differs from the one the test
			// imports.
			reader.getMethod("read", InputStream.class).invoke(reader.getConstructor().newInstance(), new ByteArrayInputStream(tag(3, 0, TITLE)));
		} finally {
			System.setOut(stdout);
			System.clearProperty("verbose");
		}
		// The 6 is the data length of TIT2: the encoding byte plus five letters.
		assertTrue(trace.toString(), trace.toString().contains("header declares id=TIT2\nwill read rest of frame 6\ntext frame: {Title}"));
	}
}
