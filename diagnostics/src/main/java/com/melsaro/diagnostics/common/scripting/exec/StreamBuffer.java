/*
 * Collects an input stream's text as a list of lines without blocking. Each readInput call
 * consumes characters only while the reader reports ready. close adds any trailing partial line
 * and closes both the reader and the stream. The first I/O failure sets a lasting error flag that
 * stops further reads, and only that failure is logged.
 */
package com.melsaro.diagnostics.common.scripting.exec;

import com.melsaro.diagnostics.common.logging.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StreamBuffer {

	private final String scriptName;
	private final String streamName;
	private final InputStream inputStream;
	private final InputStreamReader reader;
	private final Logger logger;

	/**
	 * Completed lines without their line terminators; filled only by readInput and close.
	 */
	private final ArrayList<String> lines = new ArrayList<String>();
	private final StringBuilder lineBuilder = new StringBuilder();
	private volatile boolean closed = false;
	private volatile boolean error = false;

	StreamBuffer(final String scriptName, final String streamName, final InputStream inputStream, final Logger logger) {
		this.scriptName = scriptName;
		this.streamName = streamName;
		this.inputStream = inputStream;
		this.reader = new InputStreamReader(inputStream);
		this.logger = logger;

	}

	public final boolean error() {

		return this.error;

	}

	public final boolean ready() {

		try {

			// Once error is set, this returns false without touching the reader, so every later
			// readInput loop ends at once.
			return (!this.error && this.reader.ready());

		} catch (IOException ioe) {

			this.logException(ioe, "Unable to check if stream is ready");

		}

		return false;

	}

	//
	// Reads at most one complete line. A partial line stays in the builder and is continued on the next call.
	//
	public final void readInput() {

		try {

			while (this.ready()) {

				final int ch = this.reader.read();

				// Example: for input "ab\r\ncd", the first call adds "ab" and stops; "cd" is read
				// by a later call and stays in the builder until a newline or close.
				if (ch == '\n') {

					this.lines.add(this.lineBuilder.toString());
					this.lineBuilder.setLength(0);
					break;

				}

				if (ch != '\r')
					this.lineBuilder.append((char) ch);

			}

		} catch (IOException ioe) {

			this.logException(ioe, "Unable to read from stream");

		}

	}

	public final List<String> getLines() {

		return Collections.unmodifiableList(this.lines);

	}

	public final void close() {

		// The closed flag makes repeated calls harmless, so the trailing partial line is added at
		// most once.
		if (!this.closed) {

			this.closed = true;

			if (this.lineBuilder.length() > 0)
				this.lines.add(this.lineBuilder.toString());

			this.close((Closeable) this.reader);
			this.close(this.inputStream);

		}

	}

	private void close(final Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (Exception ex) {
			this.logException(ex, "Unable to close " + closeable.getClass().getName());
		}
	}

	private void logException(final Exception ex, final String msg) {

		// Only the first exception is logged; later failures, including those from close, are
		// dropped because error is already set.
		if (!this.error) {

			this.error = true;

			try {

				// When the logger reports level 5 as not enabled, a short warning is written;
				// otherwise a debug entry also names the script and stream.
				if (!this.logger.isEnabledFor(5))
					this.logger.warning(msg + ": " + ex.getMessage(), ex);
				else
					this.logger.debug(msg + ": Script: " + this.scriptName + "; Stream: " + this.streamName + "; Message: " + ex.getMessage(), ex);

			} catch (Exception ignore) {
				// We explicitly ignore errors in logging
			}

		}

	}

}
