/*
 * An IOException that Tag.Header throws when the first three bytes are not "ID3".
 */
package com.zalronix.lib.id3;

import java.io.IOException;

@SuppressWarnings("serial")
public class NotATagException extends IOException {

	public NotATagException() {
		this("Not a tag");
	}

	public NotATagException(String s) {
		super(s);
	}

}
