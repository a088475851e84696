package com.melsaro.opal.capture.proxy;

import java.io.File;

public interface IHTMLInstrumenterProxy {
    /**
   * Returns a copy of the given input character array with instrumented
   * HTML content inside it.
   * @param cbuf The original input character array.
   * @return A copy of the input character array with instrumented
   *         content, or <code>null</code> in case of any error
     */
    public char[] instrument(Object writer, char[] cbuf, int off, int len,
                             boolean areBytesWritten);

    /**
     * Creates the header for the given status.
     *
     * @param fromErrorCode the error code the header is created from
     * @param status the response status
     */
    public void createHeader(int fromErrorCode, int status);

    /**
     * Returns a copy of the given byte array with instrumented
     * HTML content inside it.
     *
     * @param byteArray The input byte array.
     * @return A byte array with instrumented content.
     */
    public byte[] instrumentOnByteArray(byte[] byteArray);

    /**
     * Takes version and context strings plus a comment; deactivate takes the same version and
     * context.
     */
    public void activate(String version, String context, String comment);

    public void deactivate(String version, String context);

    public long getClientSnippetLength(File clientMonitorJS);

    public long getClientSnippetLength();

    /**
     * Returns instrumented characters, or null, in which case the caller keeps its original
     * string.
     */
    public char[] faceletsInstrumentation(String tagName);
}
