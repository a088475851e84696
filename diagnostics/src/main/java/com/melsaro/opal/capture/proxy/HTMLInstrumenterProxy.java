package com.melsaro.opal.capture.proxy;

import com.melsaro.opal.capture.JavaProbe;

import java.io.File;

public class HTMLInstrumenterProxy extends AnyProxy {

  /**
   * This is null if the static lookup failed; every delegating method except
   * instrument then throws NullPointerException.
   */
  private static IHTMLInstrumenterProxy agent;

  static {
    try {
      agent = (IHTMLInstrumenterProxy) getModuleObject("capture", "htmlInstrumenter");
    } catch (Throwable t) {
      JavaProbe.getLog("capture.proxy").severe("Error acquiring proxy implementation", t);
    }
  }

  private HTMLInstrumenterProxy() {
    // prevent instantiation
  }

  /**
   * Returns a copy of the given input character array with instrumented
   * HTML content inside it.
   * @param cbuf The original input character array.
   * @return A copy of the input character array with instrumented
   *         content, or <code>null</code> in case of any error, in
   *         which in case the content will not be instrumented.
   */
  public static char[] instrument(Object writer, char[] cbuf, int off, int len, boolean areBytesWritten) {
    // The interface documents null as meaning not instrumented.
    if (agent == null) {
      return null;
    }
    return agent.instrument(writer, cbuf, off, len, areBytesWritten);
  }

    /**
     * Creates the header for the given status.
     * @param fromErrorCode the error code the header is created from
     * @param status the response status
     */
    public static void createHeader(int fromErrorCode, int status) {
        agent.createHeader(fromErrorCode, status);
    }

  public static char[] faceletsInstrumentation(String origString) {
    return agent.faceletsInstrumentation(origString);
  }

  /**
   * Returns a copy of the given byte array with instrumented HTML content inside it.
   * @param byteArray The input byte array.
   * @return A byte array with instrumented content.
   */
  public static byte[] instrumentOnByteArray(byte[] byteArray) {
    return agent.instrumentOnByteArray(byteArray);
  }

  public static void activate(String version, String context, String comment) {
    agent.activate(version, context, comment);
  }

  public static void deactivate(String version, String context) {
    agent.deactivate(version, context);
  }
  
  public static long getClientSnippetLength(File clientMonitorJS) {
    return agent.getClientSnippetLength(clientMonitorJS);
  }

  public static long getClientSnippetLength() {
    return agent.getClientSnippetLength();
  }
}
