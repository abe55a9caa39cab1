/*
 * A Swing window for inspecting and re-saving tags. Open picks a file; set reads its tag with the
 * shared Reader and fills the list model with its frames, each shown by its ID through
 * Frame.toString. Selecting a frame shows a TextFrame's decoded value, or the raw bytes as a
 * string for other frames. Dump re-reads the opened file, writes the tag into the directory named
 * by the dest system property and appends the bytes that followed the tag. Read errors in set go
 * both to standard error and into the text area.
 */
package com.zalronix.lib.id3;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@SuppressWarnings("serial")
public class TagViewer extends JFrame {

	/**
	 * This is null when the dest property is unset, which makes Dump do nothing.
	 */
	private static File DEST_DIR =
	//@formatter:off
			System.getProperty("dest") == null ? null : new File(System.getProperty("dest"))
		//@formatter:on
	;

	JFileChooser fc = new JFileChooser();
	ActionListener al = null;
	ListSelectionListener lsl = null;
	Reader r = new Reader();
	DefaultComboBoxModel frameModel = new DefaultComboBoxModel();

	public TagViewer() throws HeadlessException {
		try {
			// jbInit uses component fields declared further down; they already exist because field
			// initializers run before the constructor body. A failure is only printed, which
			// leaves the window partly laid out.
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		al = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				TagViewer.this.actionPerformed(ae);
			}
		};
		openButton.addActionListener(al);
		dumpButton.addActionListener(al);

		lsl = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent lse) {
				// Skips the events fired while the selection is still changing, so the text
				// updates once per pick.
				if (lse.getValueIsAdjusting()) {
					return;
				}
				Frame selected = (Frame) list.getSelectedValue();
				if (selected == null) {
					text.setText("Nothing selected...");
				} else if (selected instanceof TextFrame) {
					text.setText(((TextFrame) selected).getValue());
				} else {
					// Bodies of non-text frames are decoded with the platform default charset.
					text.setText(new String(selected.getData()));
				}
			}
		};
		list.addListSelectionListener(lsl);

		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(false);
	}

	private void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == openButton) {
			doOpen();
		} else if (ae.getSource() == dumpButton) {
			doDump();
		}
	}

	private File openFile = null;

	@SuppressWarnings("resource")
	private void doDump() {
		try {
			if (DEST_DIR != null) {
				// A file must have been chosen with Open first. The tag is read again from disk
				// rather than taken from the list.
				FileInputStream in = new FileInputStream(openFile);
				Tag t = r.read(in);
				// The output is named test- plus the input name, and an existing file of that name
				// is overwritten.
				File of = new File(DEST_DIR, "test-" + openFile.getName());
				FileOutputStream out = new FileOutputStream(of, false);
				t.write(out);

				in.close();
				in = new FileInputStream(openFile);
				long size = openFile.length();
				long passed = t.originalTagLength();
				in.skip(passed);
				while (passed < size) {
					byte[] buf = new byte[in.available()];
					int read = in.read(buf);
					out.write(buf);
					passed += read;
				}
				out.flush();
				out.close();
			}
		} catch (IOException ex) { // ignored
		}
	}

	private void doOpen() {
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			openFile = fc.getSelectedFile();
			set(openFile);
		}
	}

	public void set(File file) {
		try {
			Tag t = r.read(new FileInputStream(file));
			frameModel.removeAllElements();
			Enumeration e = t.frameIds();
			while (e.hasMoreElements()) {
				frameModel.addElement(t.getFrame((String) e.nextElement()));
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			// TaOutputStream clears the text area when it is created, so the area then holds only
			// this trace.
			ex.printStackTrace(new PrintStream(new TaOutputStream()));
		}
	}

	private void jbInit() throws Exception {
		getContentPane().setLayout(gridBagLayout1);
		list.setModel(frameModel);
		openButton.setText("Open");
		text.setLineWrap(true);
		dumpButton.setText("Dump");
		jScrollPane1.getViewport().add(list);
		jScrollPane2.getViewport().add(text);
		getContentPane().add(jScrollPane2, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 2));
		getContentPane().add(dumpButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		getContentPane().add(jScrollPane1, new GridBagConstraints(0, 0, 2, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 120, 0));
		getContentPane().add(openButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}

	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JScrollPane jScrollPane1 = new JScrollPane();
	JScrollPane jScrollPane2 = new JScrollPane();
	JList list = new JList();
	JTextArea text = new JTextArea();
	JButton openButton = new JButton();
	JButton dumpButton = new JButton();

	private class TaOutputStream extends OutputStream {
		public TaOutputStream() {
			text.setText("");
		}

		@Override
		public void write(int i) throws IOException {
			// Appends one character per byte, decoded in the platform default charset.
			text.append(new String(new byte[] { (byte) i }));
		}
	}

	public static void main(String[] args) {
		TagViewer tv = new TagViewer();
		tv.setSize(640, 480);
		tv.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		tv.setVisible(true);
	}
}
