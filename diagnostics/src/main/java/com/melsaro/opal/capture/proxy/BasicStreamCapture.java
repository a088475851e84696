/*
 * Static hooks that run around stream read, print, println and write calls and turn the data
 * involved into bytes for capture. Each hooked call has three hooks: an Entry hook that returns an
 * Object (always null here), an Exit hook and an Exception hook, and the last two take that Object
 * back as a parameter that none of them reads. Print, println and write data is captured in the
 * Entry hook with the write flag set to true. Read data is captured in the Exit hook with the flag
 * false, once the returned count or line is known. Every capture path ends in the five-argument
 * collectPayload, so that method is the single place to change how data is handled.
 */
package com.melsaro.opal.capture.proxy;

/**
 * A stateless holder of static hook methods; it has no fields, so the hooks share nothing between
 * calls beyond what collectPayload does.
 */
public class BasicStreamCapture {
    /**
     * Stream Capture Implementations
     */
    public static Object Payload_readLine(Object callerObj, String callerClassMethodSignature) {
        // Nothing is known before a line is read, so the entry hook captures nothing.
        return null;
    }

    /**
     * The line arrives as the hooked method's return value. Its bytes are recorded in the read
     * direction.
     */
    public static void Payload_readLineExit(Object callerObj, String callerClassMethodSignature, Object entrySavedObject, String singleline) {
        // A null line produces no capture at all; without this check, getBytes would throw a
        // NullPointerException inside the hook.
        if (null == singleline) return;
        // getBytes uses the platform default charset, so the byte count can differ from the
        // character count for non-ASCII text.
        byte[] buffData = singleline.getBytes();
        collectPayload(false, callerClassMethodSignature, buffData, 0, buffData.length);
    }

    /**
     * This exception hook ignores the throwable. Read data is taken only on exit, so a read that
     * throws records nothing.
     */
    public static void Payload_readLineException(Object callerObj, String callerClassMethodSignature, Object entrySavedObject, Throwable throwable) {
    }

    /**
     * Byte-array read without an offset: nothing is captured on entry because the buffer is not
     * filled yet.
     */
    public static Object Payload_readEntry(byte[] cbuf, Object caller, String callerClassMethodSignature) {
        return null;
    }

    public static void Payload_readExit(byte[] cbuf, Object caller, String callerClassMethodSignature, Object enterObject, int retStatus) {
        // The returned count goes straight in as the length, starting at index 0. For example, 5
        // bytes read into a 64-byte buffer captures only bytes 0 to 4.
        collectPayload(false, callerClassMethodSignature, cbuf, 0, retStatus);
    }

    public static void Payload_readException(byte[] cbuf, Object caller, String callerClassMethodSignature, Object enterObject, Throwable t) {
    }

    /**
     * Char-array read with an offset: the entry hook does no work, and the exit hook below
     * converts the filled characters.
     */
    public static Object Payload_readEntry(char[] cbuf, int off, int len, Object caller, String callerClassMethodSignature) {
        return null;
    }

    public static void Payload_readExit(char[] cbuf, int off, final int len, Object caller, String callerClassMethodSignature, Object entrySavedObject, int retStatus) {
        // a negative count means end of stream, nothing was read
        if (retStatus < 0) return;
        // Only the characters actually read are taken. For example, with off 2 and a return of 3,
        // characters 2, 3 and 4 become the string, and a return of 0 gives an empty string.
        final String myString = new String(cbuf, off, retStatus);
        // The characters are encoded with the default charset, and the capture covers the whole
        // resulting array from 0.
        final byte[] collectData = myString.getBytes();
        collectPayload(false, callerClassMethodSignature, collectData, 0, collectData.length);
    }

    public static void Payload_readException(char[] cbuf, int off, final int len, Object caller, String callerClassMethodSignature, Object entrySavedObject, Throwable t) {
    }

    /**
     * Entry for the byte-array line read with offset and length; nothing is captured until the
     * exit hook sees the count.
     */
    public static Object Payload_readLineEntry(byte[] b, int off, final int len, Object callerObj, String callerClassMethodSignature) {
        return null;
    }

    public static void Payload_readLineExit(final byte[] readByteArray, final int off, final int len, Object callerObj, String callerClassMethodSignature, Object enterObject, int linebreakbytes) {
        // The length argument is off plus the returned byte count. For example, off 4 with 10
        // bytes returned passes offset 4 and length 14.
        collectPayload(false, callerClassMethodSignature, readByteArray, off, off + linebreakbytes);
    }

    public static void Payload_readLineException(final byte[] readByteArray, final int off, final int len, Object callerObj, String callerClassMethodSignature, Object enterObject, Throwable throwable) {
    }

    /**
     * Entry for the offset-and-length byte read; capture waits for the exit hook.
     */
    public static Object Payload_readEntry(byte[] b, final int off, final int len, Object callerObj, String callerClassMethodSignature) {
        return null;
    }

    public static void Payload_readExit(byte[] readByteArray, final int off, final int len, Object callerObj, String callerClassMethodSignature, Object enterObject, int retStatus) {
        // As in the line variant, the length argument is off plus retStatus, for example off 8 and
        // 16 returned gives 16 from offset 8 bytes passed as 8 and 24. The count is used as
        // returned, with no check here for a negative value.
        collectPayload(false, callerClassMethodSignature, readByteArray, off, off + retStatus);
    }

    public static void Payload_readException(byte[] readByteArray, final int off, final int len, Object callerObj, String callerClassMethodSignature, Object enterObject, Throwable throwable) {
    }

    /**
     * Print hooks record the text form of the argument before the real call runs. As a result, a
     * print that later throws is still captured.
     */
    public static Object Payload_printEntry(boolean b, Object caller, String callerClassMethodSignature) {
        // String.valueOf(boolean) yields "true" or "false", so 4 or 5 bytes are captured.
        final String fromSource = String.valueOf(b);
        collectPayload(true, callerClassMethodSignature, fromSource.getBytes());
        return null;
    }

    /**
     * Print exit hooks have nothing left to do, since the data was already taken on entry.
     */
    public static void Payload_printExit(boolean b, Object caller, String callerClassMethodSignature, Object enterObj) {

    }

    /**
     * The throwable is ignored; the entry capture is not undone.
     */
    public static void Payload_printException(boolean b, Object caller, String callerClassMethodSignature, Object enterObj, Throwable t) {
    }

    public static Object Payload_printEntry(double d, Object caller, String callerClassMethodSignature) {
        // A double is captured in its Java text form. For example, 1.0 gives "1.0" and 1e7 gives
        // "1.0E7", not the binary value.
        final String fromSource = String.valueOf(d);
        collectPayload(true, callerClassMethodSignature, fromSource.getBytes());
        return null;
    }

    public static void Payload_printExit(double d, Object caller, String callerClassMethodSignature, Object enterObj) {

    }

    public static void Payload_printException(double d, Object caller, String callerClassMethodSignature, Object enterObj, Throwable t) {
    }

    public static Object Payload_printEntry(long l, Object caller, String callerClassMethodSignature) {
        final String fromSource = String.valueOf(l);
        collectPayload(true, callerClassMethodSignature, fromSource.getBytes());
        return null;
    }

    public static void Payload_printExit(long l, Object caller, String callerClassMethodSignature, Object enterObj) {

    }

    public static void Payload_printException(long l, Object caller, String callerClassMethodSignature, Object enterObj, Throwable t) {
    }

    public static Object Payload_printEntry(int i, Object caller, String callerClassMethodSignature) {
        final String fromSource = String.valueOf(i);
        collectPayload(true, callerClassMethodSignature, fromSource.getBytes());
        return null;
    }

    public static void Payload_printExit(int i, Object caller, String callerClassMethodSignature, Object enterObj) {

    }

    public static void Payload_printException(int i, Object caller, String callerClassMethodSignature, Object enterObj, Throwable t) {
    }

    public static Object Payload_printEntry(char c, Object caller, String callerClassMethodSignature) {
        // A single char can encode to more than one byte, depending on the default charset.
        final String fromSource = String.valueOf(c);
        collectPayload(true, callerClassMethodSignature, fromSource.getBytes());
        return null;
    }

    public static void Payload_printExit(char c, Object caller, String callerClassMethodSignature, Object enterObj) {

    }

    public static void Payload_printException(char c, Object caller, String callerClassMethodSignature, Object enterObj, Throwable t) {
    }

    public static Object Payload_printEntry(float f, Object caller, String callerClassMethodSignature) {
        final String fromSource = String.valueOf(f);
        collectPayload(true, callerClassMethodSignature, fromSource.getBytes());
        return null;
    }

    public static void Payload_printExit(float f, Object caller, String callerClassMethodSignature, Object enterObj) {

    }

    public static void Payload_printException(float f, Object caller, String callerClassMethodSignature, Object enterObj, Throwable t) {
    }

    public static Object Payload_printEntry(String s, Object caller, String callerClassMethodSignature) {
        // The String argument binds to String.valueOf(Object), so a null string is captured as the
        // four characters "null".
        final String fromSource = String.valueOf(s);
        collectPayload(true, callerClassMethodSignature, fromSource.getBytes());
        return null;
    }

    public static void Payload_printExit(String s, Object caller, String callerClassMethodSignature, Object enterObj) {

    }

    public static void Payload_printException(String s, Object caller, String callerClassMethodSignature, Object enterObj, Throwable t) {
    }

    public static Object Payload_printEntry(char[] cbuf, Object caller, String callerClassMethodSignature) {
        // For a char array, String.valueOf copies the characters. A null array makes it throw a
        // NullPointerException, unlike the Object overload.
        final String fromSource = String.valueOf(cbuf);
        collectPayload(true, callerClassMethodSignature, fromSource.getBytes());
        return null;
    }

    public static void Payload_printExit(char[] cbuf, Object caller, String callerClassMethodSignature, Object enterObj) {

    }

    public static void Payload_printException(char[] cbuf, Object caller, String callerClassMethodSignature, Object enterObj, Throwable t) {
    }

    public static Object Payload_printEntry(Object obj, Object caller, String callerClassMethodSignature) {
        // For any object, the text captured is its toString result, or "null" for a null
        // reference.
        final String fromSource = String.valueOf(obj);
        collectPayload(true, callerClassMethodSignature, fromSource.getBytes());
        return null;
    }

    public static void Payload_printExit(Object obj, Object caller, String callerClassMethodSignature, Object enterObj) {

    }

    public static void Payload_printException(Object obj, Object caller, String callerClassMethodSignature, Object enterObj, Throwable t) {
    }

    /**
     * Println hooks mirror the print hooks. Only the argument's text is captured; no line
     * separator is added here.
     */
    public static Object Payload_printlnEntry(boolean b, Object caller, String callerClassMethodSignature) {
        final String fromSource = String.valueOf(b);
        collectPayload(true, callerClassMethodSignature, fromSource.getBytes());
        return null;
    }

    public static void Payload_printlnExit(boolean b, Object caller, String callerClassMethodSignature, Object enter) {
    }

    public static void Payload_printlnException(boolean b, Object caller, String callerClassMethodSignature, Object enter, Throwable t) {
    }

    public static Object Payload_printlnEntry(double d, Object caller, String callerClassMethodSignature) {
        final String fromSource = String.valueOf(d);
        collectPayload(true, callerClassMethodSignature, fromSource.getBytes());
        return null;
    }

    public static void Payload_printlnExit(double d, Object caller, String callerClassMethodSignature, Object enter) {
    }

    public static void Payload_printlnException(double d, Object caller, String callerClassMethodSignature, Object enter, Throwable t) {
    }

    public static Object Payload_printlnEntry(long l, Object caller, String callerClassMethodSignature) {
        final String fromSource = String.valueOf(l);
        collectPayload(true, callerClassMethodSignature, fromSource.getBytes());
        return null;
    }

    public static void Payload_printlnExit(long l, Object caller, String callerClassMethodSignature, Object enter) {
    }

    public static void Payload_printlnException(long l, Object caller, String callerClassMethodSignature, Object enter, Throwable t) {
    }

    public static Object Payload_printlnEntry(int i, Object caller, String callerClassMethodSignature) {
        final String fromSource = String.valueOf(i);
        collectPayload(true, callerClassMethodSignature, fromSource.getBytes());
        return null;
    }

    public static void Payload_printlnExit(int i, Object caller, String callerClassMethodSignature, Object enter) {
    }

    public static void Payload_printlnException(int i, Object caller, String callerClassMethodSignature, Object enter, Throwable t) {
    }

    public static Object Payload_printlnEntry(char c, Object caller, String callerClassMethodSignature) {
        final String fromSource = String.valueOf(c);
        collectPayload(true, callerClassMethodSignature, fromSource.getBytes());
        return null;
    }

    public static void Payload_printlnExit(char c, Object caller, String callerClassMethodSignature, Object enter) {
    }

    public static void Payload_printlnException(char c, Object caller, String callerClassMethodSignature, Object enter, Throwable t) {
    }

    public static Object Payload_printlnEntry(float f, Object caller, String callerClassMethodSignature) {
        final String fromSource = String.valueOf(f);
        collectPayload(true, callerClassMethodSignature, fromSource.getBytes());
        return null;
    }

    public static void Payload_printlnExit(float f, Object caller, String callerClassMethodSignature, Object enter) {
    }

    public static void Payload_printlnException(float f, Object caller, String callerClassMethodSignature, Object enter, Throwable t) {
    }

    public static Object Payload_printlnEntry(String s, Object caller, String callerClassMethodSignature) {
        final String fromSource = String.valueOf(s);
        collectPayload(true, callerClassMethodSignature, fromSource.getBytes());
        return null;
    }

    public static void Payload_printlnExit(String s, Object caller, String callerClassMethodSignature, Object enter) {
    }

    public static void Payload_printlnException(String s, Object caller, String callerClassMethodSignature, Object enter, Throwable t) {
    }

    /**
     * The no-argument println carries no data, so nothing is captured.
     */
    public static Object Payload_printlnEntry(Object caller, String callerClassMethodSignature) {
        return null;
    }

    public static void Payload_printlnExit(Object caller, String callerClassMethodSignature, Object enter) {
    }

    public static void Payload_printlnException(Object caller, String callerClassMethodSignature, Object enter, Throwable t) {
    }

    public static Object Payload_printlnEntry(char[] cbuf, Object caller, String callerClassMethodSignature) {
        final String fromSource = String.valueOf(cbuf);
        collectPayload(true, callerClassMethodSignature, fromSource.getBytes());
        return null;
    }

    public static void Payload_printlnExit(char[] cbuf, Object caller, String callerClassMethodSignature, Object enter) {
    }

    public static void Payload_printlnException(char[] cbuf, Object caller, String callerClassMethodSignature, Object enter, Throwable t) {
    }

    public static Object Payload_writeEntry(int b, Object caller, String callerClassMethodSignature) {
        // The int is captured as decimal text. For example, write(65) records the two bytes of
        // "65", not the single byte 65.
        final String collectData = String.valueOf(b);
        collectPayload(true, callerClassMethodSignature, collectData.getBytes());
        return null;
    }

    public static void Payload_writeExit(int b, Object caller, String callerClassMethodSignature, Object entryObject) {
    }

    public static void Payload_writeException(int b, Object caller, String callerClassMethodSignature, Object entryObject, Throwable t) {
    }

    public static Object Payload_writeEntry(byte[] b, Object caller, String callerClassMethodSignature) {
        // The caller's array is passed on as is, without a copy. A null array reaches cbuf.length
        // in the three-argument collectPayload and throws there.
        collectPayload(true, callerClassMethodSignature, b);
        return null;
    }

    public static void Payload_writeExit(byte[] b, Object caller, String callerClassMethodSignature, Object entryObject) {
    }

    public static void Payload_writeException(byte[] b, Object caller, String callerClassMethodSignature, Object entryObject, Throwable t) {
    }

    public static Object Payload_writeEntry(byte[] b, final int off, final int len, Object caller, String callerClassMethodSignature) {
        // Offset and length are forwarded unchanged and are not range-checked here.
        collectPayload(true, callerClassMethodSignature, b, off, len);
        return null;
    }

    public static void Payload_writeExit(byte[] b, final int off, final int len, Object caller, String callerClassMethodSignature, Object entryObject) {
    }

    public static void Payload_writeException(byte[] b, final int off, final int len, Object caller, String callerClassMethodSignature, Object entryObject, Throwable t) {
    }

    public static Object Payload_writeEntry(char[] cbuf, Object caller, String callerClassMethodSignature) {
        // The whole char array is converted to text and then encoded with the default charset.
        collectPayload(true, callerClassMethodSignature, String.valueOf(cbuf).getBytes());
        return null;
    }

    public static void Payload_writeExit(char[] cbuf, Object caller, String callerClassMethodSignature, Object entryObject) {
    }

    public static void Payload_writeException(char[] cbuf, Object caller, String callerClassMethodSignature, Object entryObject, Throwable t) {
    }

    public static Object Payload_writeEntry(char[] cbuf, final int off, final int len, Object caller, String callerClassMethodSignature) {
        // String.valueOf(char[], int, int) throws IndexOutOfBoundsException when off and len fall
        // outside the array. For example, off 3 and len 4 on a 5-element array throws.
        collectPayload(true, callerClassMethodSignature, String.valueOf(cbuf, off, len).getBytes());
        return null;
    }

    public static void Payload_writeExit(char[] cbuf, final int off, final int len, Object caller, String callerClassMethodSignature, Object entryObject) {
    }

    public static void Payload_writeException(char[] cbuf, final int off, final int len, Object caller, String callerClassMethodSignature, Object entryObject, Throwable t) {
    }

    public static void collectPayload(final boolean write, final String callerClassMethodSignature, byte[] cbuf) {
        // Whole-array shorthand: offset 0 and length equal to the array length, so an empty array
        // gives a length of 0.
        collectPayload(write, callerClassMethodSignature, cbuf, 0, cbuf.length);

    }

    /**
     * Common sink for every hook. write is true for data captured from print, println and write
     * entry hooks, and false for data taken from read exit hooks. cbuf, off and len describe the
     * slice as each caller computed it.
     */
    public static void collectPayload(final boolean write, final String callerClassMethodSignature, byte[] cbuf, int off, int len) {

    }

}
