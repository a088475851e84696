package com.melsaro.diagnostics.common.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * This output stream knows a descriptive identifier of the source for whom it is writing
 * objects.
 */
public class LocationAwareObjectOutputStream extends ObjectOutputStream {
	/**
	 * Descriptive identifier of the source, read back by NodeIdentifier when it serializes a
	 * distributed source.
	 */
	private final String source;

	public LocationAwareObjectOutputStream(String source, OutputStream out)
			throws IOException {
		super(out);
		this.source = source;
	}

	public String getSource() {
		return source;
	}
}
