package com.melsaro.opal.capture.proxy;

import com.melsaro.opal.capture.JavaProbe;

import java.io.File;

/**
 * A helper (VERY short) class used by the client monitoring code snippets.
 */
public class ClientMonitoringCodeSnippetHelper {

  /**
   * A static method that snippets injected as code can call without writing a null comparison
   * themselves.
   */
  public static boolean isNull(Object o) {
    return o == null;
  }

  // To enable to examine how many bytes got actually to char[]
  public static int getArrayLength(char[] arr) {
    return arr.length;
  }

  public static void addHeader(int fromErrorCode, int status) {
    HTMLInstrumenterProxy.createHeader(fromErrorCode, status);
  }

  /**
   * Callers check these markers for null or non-null only: IS_INST is non-null and NOT_INST is
   * null.
   */
  public static final String IS_INST = "";
  public static final String NOT_INST = null;
  public static String getInstrumentedString() {
    return IS_INST;
  }
  public static String getNotInstrumentedString() {
    return NOT_INST;
  }
  public static String getBytesWereNotWrittenString() {
    // A null return has the same meaning as NOT_INST, i.e. no bytes were written.
    return null;
  }


  public static void debugWrite(Object writer, String string) {
    // TODO: Use finer in development or find better tracing.
    JavaProbe.getLog("CM").info("Writer: " + writer.getClass().getName() + ": " + string.replaceAll("\\s+", " "));
  }

  /**
   * The logged text is capped at 500 chars. It is read from index 0, not from start, and fails if
   * cbuf is shorter than the limit.
   */
  public static void debugWrite(Object writer, char[] cbuf, int start, int old_length, String name) {
    // TODO: Use finer in development or find better tracing.
    int limit = Math.min(old_length, 500);
    JavaProbe.getLog("CM").info(name + " writer: " + writer.getClass().getName() + " start: " + start + " length: " + old_length + " charArray: " + new String(cbuf, 0, limit));
  }

  public static void debugWrite(Object writer, String str, int start, int old_length, String name) {
    // TODO: Use finer in development or find better tracing.
    int limit = Math.min(old_length, 500);
    // This has the same 500-character cap and the same read from index 0 as the char[] overload.
    JavaProbe.getLog("CM").info(name + " writer: " + writer.getClass().getName() + " start: " + start + " length: " + old_length + " string: " + new String(str.toCharArray(), 0, limit));
  }

  /**
   * Applies the HTML content instrumentation on a copy of the given character array.
   * <p/>
   *
   * @param cbuf The original input character array.
   * @param areBytesWritten A non-null string if the bytes were written.
   * @return A copy of the input character array with instrumented content, or <code>null</code> in case
   *         of any error, in which in case the content will not be instrumented.
   */
  public static char[] applyInstrumentation(Object writer, char[] cbuf, int off, int len, final String areBytesWritten) {
    // Any non-null marker string counts as bytes having been written.
    return HTMLInstrumenterProxy.instrument(writer, cbuf, off, len, areBytesWritten != null);
  }

  /**
   * Applies the HTML content instrumentation on a copy of the given string.
   * <p/>
   *
   * @param origString The original input string.
   * @param areBytesWritten A non-null string if the bytes were written.
   * @return A copy of the input string with instrumented content, or <code>null</code> in case
   *         of any error, in which in case the content will not be instrumented.
   */
  public static String applyInstrumentation(Object writer, String origString, int off, int len, final String areBytesWritten) {
    // We added a try-catch in order to avoid any damage to the original string.
    try {
      // Any failure, including a null origString, returns null so the caller keeps its original
      // text.
      char[] origChar = origString.toCharArray();
      char[] charResult = applyInstrumentation(writer, origChar, off, len, areBytesWritten);
      return charResult == null ? null : new String(charResult);
    } catch (Throwable t) {
      return null;
    }
  }

  public static String faceletsInstrumentation(String origString) {
    // We added a try-catch in order to avoid any damage to the original string.
    try {
      // A null result, or a thrown exception, means the original string should be used.
      char[] charResult = HTMLInstrumenterProxy.faceletsInstrumentation(origString);
      return charResult == null ? null : new String(charResult);
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * Applies the HTML content instrumentation on a copy of the given byte array.
   * <p/>
   *
   * @param origArr The original input byte array.
   * @param contentType The content type string.
   * @return A copy of the input byte array with instrumented content, or the original byte array in case
   *         of any error, or in case the given content type was not identified as HTML.
   */
  public static byte[] applyInstrumentationOnByteArray(String contentType, byte[] origArr) {
    // Only content types containing "text/html" are instrumented; a null type counts as not HTML.
    if (contentType == null || !contentType.contains("text/html")) { // We are not interested in anything that is not HTML.
      return origArr;
    }
    try {
      return applyInstrumentationOnByteArray(origArr);
    } catch (Throwable t) {
      return origArr;
    }
  }

  public static byte[] applyInstrumentationOnByteArray(byte[] origArr) {

    // We added a try-catch in order to avoid any damage to the original byte array.
    final byte[] result;
    try {
      result = HTMLInstrumenterProxy.instrumentOnByteArray(origArr);
      // A null from the instrumenter falls back to the original array, so this method never
      // returns null unless origArr is null.
      return result == null ? origArr : result;
    } catch (Throwable t) {
      return origArr;
    }
  }

  public static long getBytesCount(byte[] arr) {
    // A null array counts as zero bytes.
    return arr == null ? 0 : arr.length;
  }

  public static long getClientSnippetLength(File clientMonitorJS, long currentSnippetLength) {
    long snippetLength;

    try {
      // On failure the current length is returned unchanged, which is the same as adding zero.
      snippetLength = HTMLInstrumenterProxy.getClientSnippetLength(clientMonitorJS);
      snippetLength += currentSnippetLength;
    } catch (Throwable t) {
      snippetLength = currentSnippetLength;
    }
    return snippetLength;
  }

  public static long getClientSnippetLength(long currentSnippetLength) {
    long snippetLength;

    try {
      snippetLength = HTMLInstrumenterProxy.getClientSnippetLength();
      snippetLength += currentSnippetLength;
    } catch (Throwable t) {
      snippetLength = currentSnippetLength;
    }
    return snippetLength;
  }

 }
