package com.melsaro.opal.capture.proxy;

/**
 * The interface for grabbing the correlation color,
 * either as bytes or as a string.
 */
public interface ICorrelationColor {

	/**
	 * The method name and descriptor constants allow these methods to be called by name.
	 */
	String GRAB_CORRELATION_PROXY = ICorrelationColor.class.getName();
	String GRAB_CORRELATION_STRING = "grabCorrelationString";
	String GRAB_CORRELATION_STRING_SIG = "()Ljava/lang/String;";
	String GRAB_CORRELATION_COLOR = "grabCorrelationColor";
	String GRAB_CORRELATION_COLOR_SIG = "()[B";


	public byte[] grabCorrelationColor();
	public String grabCorrelationString();
}
