/*
 * Hooks called around stream reads, prints and writes copy the bytes that pass through into a
 * pluggable sink. Per-thread nesting counters ensure that a hooked call made inside another hooked
 * call is not recorded twice. Each hooked call has an entry, an exit and an exception method: the
 * entry pushes a per-thread level and the exit or exception pops it, so they must be paired on the
 * same thread. Output is captured at entry from the arguments, while input is captured at exit,
 * once the return value shows how much was filled. The AgentWideCaptureStreamImpl sink appends
 * bytes to request and response buffers taken from the thread context, and static helpers read
 * those buffers back and search their text.
 */
package com.melsaro.opal.capture.proxy;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class GenericStreamCapture {
	/**
	 * Read once when the class initializes. It is true when the property is absent or equals
	 * "true" in any letter case, and false for any other value.
	 */
	public static boolean allowRecurse = (System.getProperty("mercury.allow.recurse","true").equalsIgnoreCase("true"));
	
	/**
	 * Per-thread state holding two independent nesting depths, one for the input side and one for
	 * the output side. Each starts at 0 for a fresh thread.
	 */
	public static class RecurseObject {
		 /**
		  * Depth of hooked print, println and write calls currently active on this thread. Zero
		  * means no such call is open.
		  */
		 public int responseFlowLevel;
		 /**
		  * Depth of hooked read and readLine calls currently active on this thread. The read hooks
		  * record bytes only when this returns to 0 on exit.
		  */
		 public int requestFlowLevel;
		 /**
		  * Holds the last object passed to isRecurse on this thread and is cleared by reset.
		  */
		 public Object lastBuffer;
	}
	
	/**
	 * initialValue gives each thread its own RecurseObject on first get, so the counters of
	 * different threads never mix and need no locking.
	 */
	public static ThreadLocal recurseThreadLocal = new ThreadLocal() {
		@Override
		public Object initialValue() {
			return new RecurseObject();
		}
	};
	
    //
	// code to support recurse for read vs readline vs read;
	// only the outermost call of a thread (level 0) records bytes
	//
	public static int pushResponseFlow() {
		// Returns the depth before incrementing, so only the outermost call sees 0. Suppose
		// print(String) internally calls a hooked write(byte[]): print's entry gets 0 and
		// captures, write's entry gets 1 and skips, write's exit pops back to 1, and print's exit
		// pops back to 0.
		int ret = ((RecurseObject)recurseThreadLocal.get()).responseFlowLevel; // note the push occurs even for the first increment
		((RecurseObject)recurseThreadLocal.get()).responseFlowLevel++;
		
		return ret;
	}
	
	/**
	 * Returns the level after the decrement, so the outermost exit sees 0. The exception hooks
	 * below pop as well, so a hooked call that throws does not leave the level raised.
	 */
	public static int popResponseFlow() {
		((RecurseObject)recurseThreadLocal.get()).responseFlowLevel--;
		return ((RecurseObject)recurseThreadLocal.get()).responseFlowLevel;
	}
	
	/**
	 * Same pattern as pushResponseFlow, but on the input counter. The read hooks ignore the
	 * returned value and decide at exit instead, using the value returned by popRequestFlow.
	 */
	public static int pushRequestFlow() {
		int ret = ((RecurseObject)recurseThreadLocal.get()).requestFlowLevel; // note the push occurs even for the first increment
		((RecurseObject)recurseThreadLocal.get()).requestFlowLevel++;
		
		return ret;
	}
	
	/**
	 * Returns the depth after decrementing. Suppose readLine calls a hooked read(): the depth goes
	 * 0→1 at readLine entry and 1→2 at read entry. The read exit pops to 1 and records nothing,
	 * and the readLine exit pops to 0 and records the whole line once.
	 */
	public static int popRequestFlow() {
		((RecurseObject)recurseThreadLocal.get()).requestFlowLevel--;
		return ((RecurseObject)recurseThreadLocal.get()).requestFlowLevel;
	}
	public static boolean isRecurse(Object obj) {
		RecurseObject recurseObj = (RecurseObject)recurseThreadLocal.get();
		recurseObj.lastBuffer = obj;
		return false;
	}
	public static void reset() {
		// Clears only lastBuffer for the calling thread. The nesting counters are left as they
		// are.
		RecurseObject recurseObj = (RecurseObject)recurseThreadLocal.get();
		recurseObj.lastBuffer = null;
	}

	// public int read returns a single int so this proxy handles these simple cases
    public static Object StreamCapture_readEntry(Object obj, String methodName) {
        // Input hooks record nothing at entry, because the bytes exist only after the underlying
        // read returns. The entry only raises the depth so that nested reads know they are inside
        // another one.
        pushRequestFlow();
        return null;
    }
    
    public static void StreamCapture_readExit(Object obj,String methodName, Object retEntry, int ret) {
        // The pop happens first, so the depth is restored whether or not anything is recorded.
        int requestLevel = popRequestFlow();
    	byte[] buf = new byte[1];
    	// Keeps the low 8 bits of the returned int, so a return of 65 is recorded as the single
    	// byte 'A'.
    	buf[0] = (byte)(ret & 0xFF);
    	if (requestLevel == 0)
    		getCaptureStreamImpl().captureBytes(false, obj, methodName, buf, 0, buf.length);
    }
    
    public static void StreamCapture_readException(Object obj,String methodName, Object retEntry, Throwable throwable) {
        // On an exception only the depth is restored, and nothing is captured for the failed call.
        popRequestFlow();
    }
    
    
    
    public static Object StreamCapture_readLine(Object obj, String methodName) {
        pushRequestFlow();
        return null;
    }
    
    public static void StreamCapture_readLineExit(Object obj,String methodName, Object retEntry, String ret) {
    	// Popping before the null check keeps the depth balanced even at end of stream, where ret
    	// is null and the method returns early without capturing.
    	int requestLevel = popRequestFlow();
        if (ret == null)
        	return;
        // The line is encoded with the platform default charset, so the recorded byte count can
        // differ from the number of characters in the line.
        byte buf[] = ret.getBytes();
    	if (requestLevel == 0)
    		getCaptureStreamImpl().captureBytes(false, obj, methodName, buf, 0, buf.length);
    }
    
    public static void StreamCapture_readLineException(Object obj,String methodName, Object retEntry, Throwable throwable) {
        popRequestFlow();
    }
    
    
    
    public static Object StreamCapture_readEntry(byte[] buf, Object obj, String methodName) {
        pushRequestFlow();
        return null;
    }
    
    public static void StreamCapture_readExit(byte[] buf, Object obj,String methodName, Object retEntry, int ret) {
    	// Bytes are taken from the start of buf. Math.max turns an end-of-stream return of -1 into
    	// a zero-length capture, and a return of 5 records buf[0..4].
    	int requestLevel = popRequestFlow();
    	if (requestLevel == 0)
    		getCaptureStreamImpl().captureBytes(false, obj, methodName, buf, 0, Math.max(ret, 0));
    }
    
    public static void StreamCapture_readException(byte[] buf, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popRequestFlow();
    }
    
    
    
    public static Object StreamCapture_readEntry(char[] buf, int offset, int len, Object obj, String methodName) {
        pushRequestFlow();
        return null;
    }
    
    public static void StreamCapture_readExit(char[] buf, int offset, int len, Object obj,String methodName, Object retEntry, int ret) {
        // Only the ret chars filled from offset are turned into text. With offset 10 and ret 4
        // this records chars 10 through 13, and a return of -1 yields an empty string.
        String currentString = new String(buf, offset, Math.max(ret, 0));
        // The encoding uses the default charset, so non-ASCII chars can produce more bytes than
        // ret.
        byte[] newBytes = currentString.getBytes();
        int requestLevel = popRequestFlow();
        if (requestLevel == 0)
        	getCaptureStreamImpl().captureBytes(false, obj, methodName, newBytes, 0, newBytes.length);
    }
    
    public static void StreamCapture_readException(char[] buf, int offset, int len, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popRequestFlow();
    }
    
    
    
    public static Object StreamCapture_readLineEntry(byte[] buf, int offset, int len, Object obj, String methodName) {
        pushRequestFlow();
        return null;
    }
    
    public static void StreamCapture_readLineExit(byte[] buf, int offset, int len, Object obj,String methodName, Object retEntry, int ret) {
        int requestLevel = popRequestFlow();
        // The capture starts at the caller's offset and covers only the count actually returned,
        // not the requested len.
        if (requestLevel == 0)
        	getCaptureStreamImpl().captureBytes(false, obj, methodName, buf, offset, Math.max(ret, 0));
    }
    
    public static void StreamCapture_readLineException(byte[] buf, int offset, int len, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popRequestFlow();
    }
    

     public static Object StreamCapture_readEntry(byte[] buf, int offset, int len, Object obj, String methodName) {
        pushRequestFlow();
        return null;
    }
    
    public static void StreamCapture_readExit(byte[] buf, int offset, int len, Object obj,String methodName, Object retEntry, int ret) {
        // The capture uses the same offset and length rule as the readLine range form above: from
        // offset for max(ret, 0) bytes.
        int requestLevel = popRequestFlow();
        if (requestLevel == 0)
        	getCaptureStreamImpl().captureBytes(false, obj, methodName, buf, offset, Math.max(ret, 0));
    }
    
    public static void StreamCapture_readException(byte[] buf, int offset, int len, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popRequestFlow();
    }
    
    
    
     public static Object StreamCapture_readEntry(char[] buf, Object obj, String methodName) {
        pushRequestFlow();
        return null;
    }
    
    public static void StreamCapture_readExit(char[] buf, Object obj,String methodName, Object retEntry, int ret) {
    	 // Encodes only the ret chars that were filled. End of stream (-1) records an empty
    	 // string.
    	 String currentString = new String(buf, 0, Math.max(ret, 0));
         byte[] newBytes = currentString.getBytes();
         // The text is built before the pop, but the capture still happens only if the depth
         // returns to 0.
         int requestLevel = popRequestFlow();
         if (requestLevel == 0)
        	 getCaptureStreamImpl().captureBytes(false, obj, methodName, newBytes, 0, newBytes.length);
    }
    
    public static void StreamCapture_readException(char[] buf, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popRequestFlow();
    }
    
    

    
    public static Object StreamCapture_printEntry(boolean b, Object obj, String methodName) {
	    // Output is captured at entry from the argument itself, as text: print(true) records the
	    // four bytes of "true". Nested hooked writes done by the print see a depth of at least 1
	    // and are skipped.
	    int responseLevel = pushResponseFlow();
        if (responseLevel == 0)
        	getCaptureStreamImpl().captureBytes(true, obj, methodName, valueToBytes(b));
        return null;
    }
    
    public static void StreamCapture_printExit(boolean b, Object obj,String methodName, Object retEntry) {
		popResponseFlow();
    }
    
    public static void StreamCapture_printException(boolean b, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popResponseFlow();
    }
    
    
    
    /**
     * The double is recorded in its String.valueOf form, so 3.5 becomes the bytes of "3.5" and not
     * its binary encoding.
     */
    public static Object StreamCapture_printEntry(double b, Object obj, String methodName) {
	    int responseLevel = pushResponseFlow();
        if (responseLevel == 0)
        	getCaptureStreamImpl().captureBytes(true, obj, methodName, valueToBytes(b));
        return null;
    }
    
    public static void StreamCapture_printExit(double b, Object obj,String methodName, Object retEntry) {
		popResponseFlow();
    }
    
    public static void StreamCapture_printException(double b, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popResponseFlow();
    }
    
    
    
    /**
     * The long is recorded as decimal digits. For example, 1234567890123 records 13 bytes.
     */
    public static Object StreamCapture_printEntry(long b, Object obj, String methodName) {
	    int responseLevel = pushResponseFlow();
        if (responseLevel == 0)
        	getCaptureStreamImpl().captureBytes(true, obj, methodName, valueToBytes(b));
        return null;
    }
    
    public static void StreamCapture_printExit(long b, Object obj,String methodName, Object retEntry) {
		popResponseFlow();
    }
    
    public static void StreamCapture_printException(long b, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popResponseFlow();
    }
    
    
    
    /**
     * The int is recorded as decimal text, so -7 records the two bytes '-' and '7'.
     */
    public static Object StreamCapture_printEntry(int b, Object obj, String methodName) {
	    int responseLevel = pushResponseFlow();
        if (responseLevel == 0)
        	getCaptureStreamImpl().captureBytes(true, obj, methodName, valueToBytes(b));
        return null;
    }
    
    public static void StreamCapture_printExit(int b, Object obj,String methodName, Object retEntry) {
		popResponseFlow();
    }
    
    public static void StreamCapture_printException(int b, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popResponseFlow();
    }
    
    
    
    /**
     * The char is recorded as a one-character string encoded with the default charset, which may
     * produce more than one byte.
     */
    public static Object StreamCapture_printEntry(char b, Object obj, String methodName) {
	    int responseLevel = pushResponseFlow();
        if (responseLevel == 0)
        	getCaptureStreamImpl().captureBytes(true, obj, methodName, valueToBytes(b));
        return null;
    }
    
    public static void StreamCapture_printExit(char b, Object obj,String methodName, Object retEntry) {
		popResponseFlow();
    }
    
    public static void StreamCapture_printException(char b, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popResponseFlow();
    }
    
    
    
    /**
     * The float is recorded in its String.valueOf form, for example "0.25".
     */
    public static Object StreamCapture_printEntry(float b, Object obj, String methodName) {
	    int responseLevel = pushResponseFlow();
        if (responseLevel == 0)
        	getCaptureStreamImpl().captureBytes(true, obj, methodName, valueToBytes(b));
        return null;
    }
    
    public static void StreamCapture_printExit(float b, Object obj,String methodName, Object retEntry) {
		popResponseFlow();
    }
    
    public static void StreamCapture_printException(float b, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popResponseFlow();
    }
    
    
    
    /**
     * This overload goes through valueToBytes(Object), so a null String is recorded as the four
     * bytes of "null" rather than failing.
     */
    public static Object StreamCapture_printEntry(String b, Object obj, String methodName) {
	    int responseLevel = pushResponseFlow();
        if (responseLevel == 0)
        	getCaptureStreamImpl().captureBytes(true, obj, methodName, valueToBytes(b));
        return null;
    }
    
    public static void StreamCapture_printExit(String b, Object obj,String methodName, Object retEntry) {
		popResponseFlow();
    }
    
    public static void StreamCapture_printException(String b, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popResponseFlow();
    }
    
    
    
    /**
     * All chars of the array are turned into a string and encoded with the default charset.
     */
    public static Object StreamCapture_printEntry(char[] b, Object obj, String methodName) {
	    int responseLevel = pushResponseFlow();
        if (responseLevel == 0)
        	getCaptureStreamImpl().captureBytes(true, obj, methodName, new String(b).getBytes());
        return null;
    }
    
    public static void StreamCapture_printExit(char[] b, Object obj,String methodName, Object retEntry) {
		popResponseFlow();
    }
    
    public static void StreamCapture_printException(char[] b, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popResponseFlow();
    }
    
    
    
    /**
     * The object is recorded as String.valueOf of the argument, which is its toString text, or
     * "null".
     */
    public static Object StreamCapture_printEntry(Object b, Object obj, String methodName) {
	    int responseLevel = pushResponseFlow();
        if (responseLevel == 0)
        	getCaptureStreamImpl().captureBytes(true, obj, methodName, valueToBytes(b));
        return null;
    }
    
    public static void StreamCapture_printExit(Object b, Object obj,String methodName, Object retEntry) {
		popResponseFlow();
    }
    
    public static void StreamCapture_printException(Object b, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popResponseFlow();
    }
    
    
    
    
    
    // printlnEntry section
    
    
    public static Object StreamCapture_printlnEntry(boolean b, Object obj, String methodName) {
	    // Only the value's text is recorded. No line separator is added here, and any separator
	    // written through a nested hooked write is skipped because the depth is then 1 or more.
	    int responseLevel = pushResponseFlow();
        if (responseLevel == 0)
        	getCaptureStreamImpl().captureBytes(true, obj, methodName, valueToBytes(b));
        return null;
    }
    
    public static void StreamCapture_printlnExit(boolean b, Object obj,String methodName, Object retEntry) {
		popResponseFlow();
    }
    
    public static void StreamCapture_printlnException(boolean b, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popResponseFlow();
    }
    
    
    
    public static Object StreamCapture_printlnEntry(double b, Object obj, String methodName) {
	    int responseLevel = pushResponseFlow();
        if (responseLevel == 0)
        	getCaptureStreamImpl().captureBytes(true, obj, methodName, valueToBytes(b));
        return null;
    }
    
    public static void StreamCapture_printlnExit(double b, Object obj,String methodName, Object retEntry) {
		popResponseFlow();
    }
    
    public static void StreamCapture_printlnException(double b, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popResponseFlow();
    }
    
    
    
    public static Object StreamCapture_printlnEntry(long b, Object obj, String methodName) {
	    int responseLevel = pushResponseFlow();
        if (responseLevel == 0)
        	getCaptureStreamImpl().captureBytes(true, obj, methodName, valueToBytes(b));
        return null;
    }
    
    public static void StreamCapture_printlnExit(long b, Object obj,String methodName, Object retEntry) {
		popResponseFlow();
    }
    
    public static void StreamCapture_printlnException(long b, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popResponseFlow();
    }
    
    
    
    public static Object StreamCapture_printlnEntry(int b, Object obj, String methodName) {
	    int responseLevel = pushResponseFlow();
        if (responseLevel == 0)
        	getCaptureStreamImpl().captureBytes(true, obj, methodName, valueToBytes(b));
        return null;
    }
    
    public static void StreamCapture_printlnExit(int b, Object obj,String methodName, Object retEntry) {
		popResponseFlow();
    }
    
    public static void StreamCapture_printlnException(int b, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popResponseFlow();
    }
    
    
    
    public static Object StreamCapture_printlnEntry(char b, Object obj, String methodName) {
	    int responseLevel = pushResponseFlow();
        if (responseLevel == 0)
        	getCaptureStreamImpl().captureBytes(true, obj, methodName, valueToBytes(b));
        return null;
    }
    
    public static void StreamCapture_printlnExit(char b, Object obj,String methodName, Object retEntry) {
		popResponseFlow();
    }
    
    public static void StreamCapture_printlnException(char b, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popResponseFlow();
    }
    
    
    
    public static Object StreamCapture_printlnEntry(float b, Object obj, String methodName) {
	    int responseLevel = pushResponseFlow();
        if (responseLevel == 0)
        	getCaptureStreamImpl().captureBytes(true, obj, methodName, valueToBytes(b));
        return null;
    }
    
    public static void StreamCapture_printlnExit(float b, Object obj,String methodName, Object retEntry) {
		popResponseFlow();
    }
    
    public static void StreamCapture_printlnException(float b, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popResponseFlow();
    }
    
    
    
    public static Object StreamCapture_printlnEntry(String b, Object obj, String methodName) {
	    int responseLevel = pushResponseFlow();
        if (responseLevel == 0)
        	getCaptureStreamImpl().captureBytes(true, obj, methodName, valueToBytes(b));
        return null;
    }
    
    public static void StreamCapture_printlnExit(String b, Object obj,String methodName, Object retEntry) {
		popResponseFlow();
    }
    
    public static void StreamCapture_printlnException(String b, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popResponseFlow();
    }
    
    
    
    /**
     * println() with no argument records nothing itself. It still pushes, so hooked writes it
     * makes for the separator are treated as nested and are not captured.
     */
    public static Object StreamCapture_printlnEntry(Object obj, String methodName) {
	    pushResponseFlow();
        return null;
    }
    
    public static void StreamCapture_printlnExit(Object obj,String methodName, Object retEntry) {
		popResponseFlow();
    }
    
    public static void StreamCapture_printlnException(Object obj,String methodName, Object retEntry, Throwable throwable) {
        popResponseFlow();
    }
    
    
    
    /**
     * This works like the char[] print hook: the whole array is encoded with the default charset.
     */
    public static Object StreamCapture_printlnEntry(char[] b, Object obj, String methodName) {
	    int responseLevel = pushResponseFlow();
        if (responseLevel == 0)
        	getCaptureStreamImpl().captureBytes(true, obj, methodName, new String(b).getBytes());
        return null;
    }
    
    public static void StreamCapture_printlnExit(char[] b,  Object obj,String methodName, Object retEntry) {
		popResponseFlow();
    }
    
    public static void StreamCapture_printlnException(char[] b, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popResponseFlow();
    }
    
    // write Entry now
       
	public static Object StreamCapture_writeEntry(int i, Object obj, String methodName) {
	    // The value is captured at entry, like the print hooks, because the argument already holds
	    // the data.
	    int responseLevel = pushResponseFlow();
        byte[] br = new byte[1];
        // The cast keeps the low 8 bits, so write(321) records the single byte 65.
        br[0] = (byte)i;
        if (responseLevel == 0)
        	getCaptureStreamImpl().captureBytes(true, obj, methodName, br);
        return null;
	}
	
    public static void StreamCapture_writeExit(int i, Object obj,String methodName, Object retEntry) {
    	popResponseFlow();
    }
    
    public static void StreamCapture_writeException(int i, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popResponseFlow();
    }
   
   
   
    /**
     * The whole array is recorded as given, with no charset conversion.
     */
    public static Object StreamCapture_writeEntry(byte[] b, Object obj, String methodName) {
	    int responseLevel = pushResponseFlow();
        if (responseLevel == 0)
        	getCaptureStreamImpl().captureBytes(true, obj, methodName, b);
        return null;
    }
   
   	public static void StreamCapture_writeExit(byte[] b, Object obj,String methodName, Object retEntry) {
   		popResponseFlow();
   	}
    
    public static void StreamCapture_writeException(byte[] b, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popResponseFlow();
    }

	
	/**
	 * The caller's offset and length are passed through unchanged. The sink writes exactly that
	 * slice.
	 */
	public static Object StreamCapture_writeEntry(byte[] b, int offset, int length, Object obj, String methodName) {
	    int responseLevel = pushResponseFlow();
        if (responseLevel == 0)
        	getCaptureStreamImpl().captureBytes(true, obj, methodName, b, offset, length); 
        return null;
	}
	
   	public static void StreamCapture_writeExit(byte[] b, int offset, int length, Object obj,String methodName, Object retEntry) {
   		popResponseFlow();
   	}
    
    public static void StreamCapture_writeException(byte[] b, int offset, int length, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popResponseFlow();
    }
	
	
    /**
     * The chars are encoded with the default charset before capture.
     */
    public static Object StreamCapture_writeEntry(char[] b,  Object obj, String methodName) {
	    int responseLevel = pushResponseFlow();
        if (responseLevel == 0)
        	getCaptureStreamImpl().captureBytes(true, obj, methodName, new String(b).getBytes());
        return null;
    }
    
    public static void StreamCapture_writeExit(char[] b, Object obj,String methodName, Object retEntry) {
		popResponseFlow();
    }
    
    public static void StreamCapture_writeException(char[] b, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popResponseFlow();
    }
 
    
    /**
     * Only length chars from offset are converted, so write(buf, 2, 3) records the encoding of
     * buf[2..4].
     */
    public static Object StreamCapture_writeEntry(char[] b, int offset, int length, Object obj, String methodName) {
	    int responseLevel = pushResponseFlow();
        if (responseLevel == 0)
        	getCaptureStreamImpl().captureBytes(true, obj, methodName, new String(b, offset, length).getBytes());
        return null;
    }
    
    public static void StreamCapture_writeExit(char[] b, int offset, int length, Object obj,String methodName, Object retEntry) {
		popResponseFlow();
    }
    
    public static void StreamCapture_writeException(char[] b, int offset, int length, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popResponseFlow();
    }
    
 
    public static Object StreamCapture_writeEntry(String s, int offset, int length, Object obj, String methodName) {
        // Takes the chars from offset for length chars and encodes only that part.
        byte b[] = s.substring(offset, offset + length).getBytes();
	    // For s = "hello", offset 1 and length 3, the recorded bytes are "ell". The substring is
	    // built before the push, so it is built even for nested calls that record nothing.
	    int responseLevel = pushResponseFlow();
        if (responseLevel == 0)
        	getCaptureStreamImpl().captureBytes(true, obj, methodName, b, 0, b.length); 
        return null;
    }
    
    public static void StreamCapture_writeExit(String s, int offset, int length, Object obj,String methodName, Object retEntry) {
		popResponseFlow();
    }
    
    public static void StreamCapture_writeException(String s, int offset, int length, Object obj,String methodName, Object retEntry, Throwable throwable) {
        popResponseFlow();
    }

    /**
     * This is the sink that all hooks write to. The write flag is true for the output hooks
     * (print, println and write) and false for the read hooks.
     */
    public interface ICaptureStream {
    	/**
    	 * This form records a whole array. AgentWideCaptureStreamImpl forwards it to the range
    	 * form with offset 0.
    	 */
    	public void captureBytes(boolean write,  Object obj,  String methodName, byte[] b);
    	/**
    	 * This form records len bytes of b starting at offset. The read hooks pass the count
    	 * actually read, never below 0.
    	 */
    	public void captureBytes(boolean write,  Object obj,  String methodName, byte[] b, int offset, int len);
    	public void resetCapture();
    }

    /**
     * One sink is shared by every thread. The hooks fetch it on each capture through
     * getCaptureStreamImpl, so replacing it takes effect on the next hooked call.
     */
    public static ICaptureStream captureStreamImpl = new DefaultCaptureStreamImpl();

    /**
     * This swaps the sink for all threads at once. Hooks already past their getCaptureStreamImpl
     * call finish with the previous sink.
     */
    public static void setCaptureStreamImpl(ICaptureStream inCaptureStreamImpl) {
    	captureStreamImpl = inCaptureStreamImpl;
    }
    
    public static ICaptureStream getCaptureStreamImpl() {
    	return captureStreamImpl;
    }
    /**
     * This sink discards everything. While it is installed, the hooks only move the nesting
     * counters.
     */
    public static class DefaultCaptureStreamImpl implements ICaptureStream {

		@Override
		public void captureBytes(boolean write, Object obj, String methodName,
				byte[] b) {
		}

		@Override
		public void captureBytes(boolean write, Object obj, String methodName,
				byte[] b, int offset, int len) {
		}

		@Override
		public void resetCapture() {
		}
    	
    }

    // payload capture kept in the thread context
    
    public static ICaptureStream agentWideStreamImpl = new AgentWideCaptureStreamImpl();
    
    /**
     * These are the buffers for one captured exchange. Read-side bytes go to reqStream and print
     * and write bytes go to respStream, as routed by AgentWideCaptureStreamImpl.
     */
    public static class PayloadCaptureThreadObject {
    	public ByteArrayOutputStream reqStream = new ByteArrayOutputStream();
    	public ByteArrayOutputStream respStream = new ByteArrayOutputStream();
    	/**
    	 * This is set to true by closePayloadCaptureForResponse and reported by isPayloadComplete.
    	 * Nothing here sets it back to false.
    	 */
    	public boolean isComplete = false;
    }
    
    /**
     * Looks up the object stored under "payloadBuffers" in ThreadContextProxy and casts it.
     * printPayload and AgentWideCaptureStreamImpl treat a null result as meaning no capture is
     * active.
     */
    public static PayloadCaptureThreadObject getPayloadCaptureThreadObjectFromContext() {
    	return (PayloadCaptureThreadObject)ThreadContextProxy.getThreadContextValue("payloadBuffers");
    }
    
	/**
	 * This only creates empty buffers. The AgentWide sink sees them only once they are placed in
	 * the thread context under the key read by getPayloadCaptureThreadObjectFromContext.
	 */
	public static Object openPayloadCaptureForRequest() {
		return new PayloadCaptureThreadObject();
	}
	
	/**
	 * Takes the object returned by openPayloadCaptureForRequest and marks it complete. The
	 * buffered bytes are left untouched and can still be read.
	 */
	public static void closePayloadCaptureForResponse(Object objBuffer) {
		PayloadCaptureThreadObject payloadCaptureThreadObj = (PayloadCaptureThreadObject)objBuffer;
		payloadCaptureThreadObj.isComplete = true;
	}
	
	/**
	 * Prints each non-empty side to standard output, decoded with the default charset. A side with
	 * no bytes is left out, and a missing context object prints a single notice line.
	 */
	public static void printPayload() {
		PayloadCaptureThreadObject payloadCaptureThreadObj = getPayloadCaptureThreadObjectFromContext();
		if (payloadCaptureThreadObj == null) 
		{
			// ok, no threadcaptureobj in the threadcontext
			System.out.println("There is no payload captured...");
			return;
		}
		byte[] reqBytes = payloadCaptureThreadObj.reqStream.toByteArray();
		byte[] resBytes = payloadCaptureThreadObj.respStream.toByteArray();
		if (reqBytes != null && reqBytes.length > 0)
			System.out.println("*** REQUEST IS: "+(new String(reqBytes)));
		if (resBytes != null && resBytes.length > 0)
			System.out.println("*** RESPONSE IS: "+(new String(resBytes)));
	}
	
	/**
	 * Expects a payload object in the current thread's context.
	 */
	public static boolean isPayloadComplete() {
		PayloadCaptureThreadObject payloadCaptureThreadObj = getPayloadCaptureThreadObjectFromContext();
		
		return payloadCaptureThreadObj.isComplete;
	}
	
	/**
	 * Returns the byte count without copying the buffer, which is cheaper than
	 * getPayloadRequest().length.
	 */
	public static int getPayloadRequestSize() {
		PayloadCaptureThreadObject payloadCaptureThreadObj = getPayloadCaptureThreadObjectFromContext();
		
		return payloadCaptureThreadObj.reqStream != null ? payloadCaptureThreadObj.reqStream.size() : 0;
	}
	
	public static int getPayloadResponseSize() {
		PayloadCaptureThreadObject payloadCaptureThreadObj = getPayloadCaptureThreadObjectFromContext();
		
		return	 payloadCaptureThreadObj.respStream != null ? payloadCaptureThreadObj.respStream.size() : 0;
	}
	
	/**
	 * ByteArrayOutputStream.toByteArray returns a new copy. Later captures do not change an array
	 * already returned, and each call copies the buffer again.
	 */
	public static byte[] getPayloadRequest() {
		PayloadCaptureThreadObject payloadCaptureThreadObj = getPayloadCaptureThreadObjectFromContext();
		
		return	 payloadCaptureThreadObj.reqStream != null ? payloadCaptureThreadObj.reqStream.toByteArray() : null;
	}
	
	public static byte[] getPayloadResponse() {
		PayloadCaptureThreadObject payloadCaptureThreadObj = getPayloadCaptureThreadObjectFromContext();
		
		return	 payloadCaptureThreadObj.respStream != null ? payloadCaptureThreadObj.respStream.toByteArray() : null;
	}
	
	/**
	 * Applies the single-search form to each entry of searchList in order. Only the hits are kept,
	 * so the result can be shorter than searchList.
	 */
	public static String[] findStringInString(String inString, int size, String[] searchList) {
		ArrayList foundList = new ArrayList();
		String found = null;
		for (int i=0; i<searchList.length; i++) {
			found = findStringInString(inString, size, searchList[i]);
			if (found != null)
				foundList.add(found);
		}
		// Returns null rather than an empty array when no search string is found.
		return foundList.size() > 0 ? (String[])foundList.toArray(new String[0]) : null;
	}
	
	/**
	 * Returns the text starting at the first occurrence of search, size chars long including the
	 * match itself. For "id=42;x" with search "id=" and size 5, start is 0 and the result is
	 * "id=42".
	 */
	public static String findStringInString(String inString, int size, String search) {
		int start = inString.indexOf(search);
		if (start >= 0) {
			int extractSize = start+size;
			// Clips at the end of the input: for "xid=4" with search "id" and size 10, start is 1
			// and extractSize 11 is cut to 5, giving "id=4".
			if (extractSize > inString.length())
				extractSize = inString.length();
			return inString.substring(start, extractSize);
		}
		return null;
	}
	
	/**
	 * Each list element must be a String[] of start marker and end marker. Each pair is passed to
	 * the String[] overload, and the hits are collected in list order.
	 */
	public static String[] findSectionInString(String inString, ArrayList searchList) {
		ArrayList foundList = new ArrayList();
		String found = null;
		String[] args = null;
		for (int i=0; i<searchList.size(); i++) {
			args = (String[])searchList.get(i);
			found = findSectionInString(inString, args);
			if (found != null)
				foundList.add(found);
		}
		return foundList.size() > 0 ? (String[])foundList.toArray(new String[0]) : null;
	}
	
	/**
	 * Searches the response-side buffer, decoded with the default charset. It returns null when no
	 * response bytes are available, and it needs a payload object in the thread context.
	 */
	public static String findTagInPayload(String tag) {
		byte[] b = getPayloadResponse();
		if (b == null)
			return null;

		String inString = new String(b);
		String[] args = new String[2];
		args[0] = "<"+tag+">";
		args[1] = "</"+tag+">";
		// Both markers are found independently as first occurrences. In "<a><id>7</id></a>" with
		// tag "id", start is 3 and stop is 8, and the result is substring(3, 13) = "<id>7</id>".
		// Only the exact "<tag>" form matches, so an opening tag with attributes is not found.
		int start = inString.indexOf(args[0]);
		int stop = inString.indexOf(args[1]);
		if (start >= 0 && stop >= 0) {
			return inString.substring(start, stop+args[1].length());
		}
		return null;
	}
	/**
	 * This works like findTagInPayload but on a caller-supplied string, returning the first open
	 * tag through the first close tag, inclusive.
	 */
	public static String findTagInString(String inString, String tag) {
		String[] args = new String[2];
		args[0] = "<"+tag+">";
		args[1] = "</"+tag+">";
		int start = inString.indexOf(args[0]);
		int stop = inString.indexOf(args[1]);
		if (start >= 0 && stop >= 0) {
			return inString.substring(start, stop+args[1].length());
		}
		return null;
	}
	
	/**
	 * Returns the text between the markers, excluding both. For "a[b]c" with "[" and "]", start is
	 * 1 and stop is 3, giving "b".
	 */
	public static String findValueInString(String inString, String startTag, String endTag) {
		int start = inString.indexOf(startTag);
		if (start >= 0) {
			// The end marker is searched from the start of the start marker. This means an earlier
			// occurrence of the end marker does not stop the match, unlike in findTagInString.
			int stop = inString.indexOf(endTag, start);
			if (stop >= 0) {
				return inString.substring(start+startTag.length(), stop);
			}
		}
		return null;
	}
	/**
	 * args[0] is the start marker and args[1] is the end marker. The result spans from the first
	 * start marker through the end of the first end marker, inclusive.
	 */
	public static String findSectionInString(String inString, String[] args) {
		int start = inString.indexOf(args[0]);
		int stop = inString.indexOf(args[1]);
		if (start >= 0 && stop >= 0) {
			return inString.substring(start, stop+args[1].length());
		}
		return null;
	}

	/**
	 * This sink appends captured bytes to the current thread's context buffers. It must be
	 * installed with setCaptureStreamImpl before the hooks reach it.
	 */
	public static class AgentWideCaptureStreamImpl implements ICaptureStream {

		@Override
		public void captureBytes(boolean write, Object obj,
				String methodName, byte[] b) {
			// Forwards with offset 0 and the full length, so both capture forms share one routing
			// path.
			captureBytes(write, obj, methodName, b, 0, b.length);
		}

		@Override
		public void captureBytes(boolean write, Object obj,
				String methodName, byte[] b, int offset, int len) {
			// The buffers are looked up on every call. When the current thread has no context
			// object the bytes are dropped without error.
			PayloadCaptureThreadObject payloadCaptureThreadObj = getPayloadCaptureThreadObjectFromContext();
			if (payloadCaptureThreadObj == null) {
				// ok, no threadcaptureobj in the threadcontext
				return;
			}
			// The write flag selects the side: output hooks fill respStream and read hooks fill
			// reqStream.
			if (write) {
				payloadCaptureThreadObj.respStream.write(b, offset, len);
			} else {
				payloadCaptureThreadObj.reqStream.write(b, offset, len);
			}
		}

		@Override
		public void resetCapture() {
		}
		
	}

	/**
	 * Each overload below renders the value as String.valueOf text encoded with the default
	 * charset. For example, 42 becomes the two bytes '4' and '2', and 1.0 becomes "1.0".
	 */
	public static byte[] valueToBytes(int i) {
		return String.valueOf(i).getBytes();
	}

	public static byte[] valueToBytes(char i) {
		return String.valueOf(i).getBytes();
	}

	public static byte[] valueToBytes(double i) {
		return String.valueOf(i).getBytes();
	}

	public static byte[] valueToBytes(long i) {
		return String.valueOf(i).getBytes();
	}

	public static byte[] valueToBytes(short i) {
		return String.valueOf(i).getBytes();
	}

	public static byte[] valueToBytes(boolean i) {
		return String.valueOf(i).getBytes();
	}

	public static byte[] valueToBytes(float i) {
		return String.valueOf(i).getBytes();
	}

	public static byte[] valueToBytes(Object i) {
		return String.valueOf(i).getBytes();
	}
	/**
	 * Unlike the other overloads, this returns the raw byte itself rather than its decimal text.
	 */
	public static byte[] valueToBytes(byte b) {
		byte[] ret = new byte[1];
		ret[0] = b;
		return ret;
	}
	/**
	 * This overload encodes every char of the array with the default charset.
	 */
	public static byte[] valueToBytes(char[] c) {
		return (new String(c)).getBytes();
	}


}
