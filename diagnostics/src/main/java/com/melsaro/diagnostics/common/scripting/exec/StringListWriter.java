/*
 * Writer that splits everything written into lines and drops carriage returns, so the output can
 * be read back as a list of strings. Every write and append path goes through put, except
 * write(String) when the text has no newline, which appends to the buffer directly.
 */
package com.melsaro.diagnostics.common.scripting.exec;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StringListWriter extends Writer {

	final List<String> lines = new ArrayList<String>();
	final StringBuffer buf = new StringBuffer();

	public final List<String> getLines() {

		return Collections.unmodifiableList(this.lines);

	}

	private void put(final char ch) {

		switch (ch) {

			case '\n':

				this.lines.add(this.buf.toString());
				this.buf.setLength(0);
				break;

			case '\r':

				// ignored
				break;

			default:

				this.buf.append(ch);
				break;

		}

	}

	@Override
	public Writer append(final char c) {

		this.put(c);
		return this;

	}

	@Override
	public Writer append(final CharSequence csq, final int start, final int end) {

		for (int i = start; i < end; i++)
			this.put(csq.charAt(i));

		return this;

	}

	@Override
	public void close() {

		// The buffered text is added as a final line even when empty, so each close call appends
		// one more entry.
		this.lines.add(this.buf.toString());

	}

	@Override
	public void flush() {

		// ignored

	}

	@Override
	public void write(final int c) {

		this.put((char) c);

	}

	@Override
	public void write(final char[] cbuf, final int off, final int len) {

		final int end = off + len;

		for (int i = off; i < end; i++)
			this.put(cbuf[i]);

	}

	@Override
	public void write(final String str) {

		if (str.indexOf('\n') == -1) {

			this.buf.append(str);

		} else {

			this.write(str, 0, str.length());

		}

	}

	@Override
	public void write(final String str, final int off, final int len) {

		final int end = off + len;

		for (int i = off; i < end; i++)
			this.put(str.charAt(i));

	}

}
