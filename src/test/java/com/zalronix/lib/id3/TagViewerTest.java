/*
 * Shows a TagViewer window and drives it from the test thread through SwingUtilities, on a
 * temporary file that holds SONG followed by audio. It opens files through the chooser, selects a
 * frame and dumps the tag. The checks use waitFor to poll component state until the viewer has
 * caught up.
 */
package com.zalronix.lib.id3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** drives a real TagViewer; needs a display (xvfb-run) */
public class TagViewerTest {
	static final byte[] AUDIO = "AUDIO".repeat(3000).getBytes();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private TagViewer viewer;
	private File song;

	@Before
	public void show() throws Exception {
		song = folder.newFile("song.mp3");
		Files.write(song.toPath(), TagBytes.cat(TagBytes.SONG, AUDIO));
		SwingUtilities.invokeAndWait(() -> {
			viewer = new TagViewer();
			viewer.setSize(640, 480);
			viewer.setVisible(true);
		});
	}

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> viewer.dispose());
	}

	/** Open, through the viewer's button and file chooser */
	private void open(File file) throws Exception {
		// The click is queued without waiting, since it leads to the chooser being shown and this
		// thread must go on to reach that chooser.
		SwingUtilities.invokeLater(() -> viewer.openButton.doClick());
		waitFor(() -> viewer.fc.isShowing());
		SwingUtilities.invokeAndWait(() -> {
			viewer.fc.setSelectedFile(file);
			viewer.fc.approveSelection();
		});
	}

	/**
	 * Polls every 20 ms and fails the test after 10 seconds.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void opensAFileAndShowsTheSelectedFrame() throws Exception {
		open(song);
		// SONG holds three frames, and the list fills only after the approval, so its size is
		// polled.
		waitFor(() -> viewer.frameModel.getSize() == 3);
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < viewer.frameModel.getSize(); i++) {
				if (viewer.frameModel.getElementAt(i).toString().equals("TIT2")) {
					viewer.list.setSelectedIndex(i);
				}
			}
		});
		assertEquals("Title", viewer.text.getText());

		File plain = folder.newFile("plain.mp3");
		Files.write(plain.toPath(), AUDIO);
		open(plain);
		// A file without a tag shows the exception text instead of frames.
		waitFor(() -> viewer.text.getText().startsWith("com.zalronix.lib.id3.NotATagException: Not a tag"));
	}

	@Test
	public void dumpWritesTheRewrittenTagThenTheRestOfTheFile() throws Exception {
		// The dump lands under the directory named by the dest property, and any old copy is
		// deleted so it cannot pass the check.
		File dumped = new File(System.getProperty("dest"), "test-song.mp3");
		dumped.getParentFile().mkdirs();
		dumped.delete();
		open(song);
		waitFor(() -> viewer.frameModel.getSize() == 3);
		SwingUtilities.invokeAndWait(() -> viewer.dumpButton.doClick());
		// The file is read as soon as the click returns, so the dump must be finished by then.
		byte[] b = Files.readAllBytes(dumped.toPath());
		Tag t = new Reader().read(new ByteArrayInputStream(b));
		assertEquals("Title", TagTest.value(t, "TIT2"));
		assertEquals("\0Tag encoding by tagtool.example", new String(t.getFrame("YTAG").getData()));
		// Everything after the rewritten tag must be the audio, copied unchanged.
		assertArrayEquals(AUDIO, Arrays.copyOfRange(b, (int) t.originalTagLength(), b.length));
	}
}
