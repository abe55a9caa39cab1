/*
 * An IOException that Tag.Header throws for an unsupported major version byte; it keeps that byte
 * for callers.
 */
package com.zalronix.lib.id3;

import java.io.IOException;

@SuppressWarnings("serial")
public class InvalidVersionException extends IOException {
	private byte version;

	public InvalidVersionException(byte version) {
		super("Invalid version: " + version);
		this.version = version;
	}

	public byte getVersion() {
		return version;
	}

}
