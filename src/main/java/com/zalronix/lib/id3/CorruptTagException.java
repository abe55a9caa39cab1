/*
 * An IOException subtype that only carries a message.
 */
package com.zalronix.lib.id3;

import java.io.IOException;

@SuppressWarnings("serial")
public class CorruptTagException extends IOException {
	public CorruptTagException(String s) {
		super(s);
	}
}
