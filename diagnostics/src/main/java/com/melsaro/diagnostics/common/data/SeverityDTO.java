package com.melsaro.diagnostics.common.data;

/**
 * The severity of a log message: the text the source gave it (e.g. "warn") and the normalized
 * value it maps to, from 1 (trace) to 5 (error).
 */
public class SeverityDTO implements LogMessage.Severity {
	protected Short value;
	protected String text;

	public SeverityDTO() {
	}

	public SeverityDTO(String text, short value) {
		this.text = text;
		this.value = Short.valueOf(value);
	}

	public Short getValue() {
		return value;
	}

	public String getText() {
		return text;
	}

	public LogMessage.Severity setValue(short value) {
		this.value = Short.valueOf(value);
		return this;
	}

	public LogMessage.Severity setText(String value) {
		this.text = value;
		return this;
	}

	public String toString() {
		return "Severity[text=" + text + ", value=" + value + "]";
	}
}
