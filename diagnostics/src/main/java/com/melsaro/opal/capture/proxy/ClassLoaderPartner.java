package com.melsaro.opal.capture.proxy;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

/**
 * Facilitate the instrumentation of any classes loaded
 * by the JVM.
 * <p/>
 * To accomplish this, modify the ClassLoaders that get loaded
 * by the JVM (java.lang.Classloader) so that the first thing
 * they do is invoke the proxy provider to perform the
 * instrumentation on the class being loaded.  Once the
 * bytecode has been modified, the loader can pass control
 * back to the original classloader method for loading the
 * instrumented code.
 */
public class ClassLoaderPartner {

	/**
	 * Only static members exist; the private constructor keeps the class from being instantiated.
	 */
	private ClassLoaderPartner() {
		// prevent it from being instantiated
		super();
	}


	///////////////////////////////
	//
	// DEFINE_CLASS_0
	///////////////////////////////

	private static final ClassLoaderSigInfo STD_SIG_INFO_01 = new ClassLoaderSigInfo("defineClass0", false,
	                                                                                 "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;");

	/**
	 * THIS METHOD GETS INVOKED BY THE DEFINE_CLASS0 METHOD AND MUST CONFORM TO ITS
	 * SIGNATURE: "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;"
	 * <p/>
	 * 0 - name
	 * 1 - bytecode
	 * 2 - offset
	 * 3 - length
	 * 4 - pd
	 *
	 * @param cl     the classloader that invoked this method
	 * @param name   the name of the class being defined
	 * @param b      the bytecode for that class
	 * @param off    the offset of the bytecode
	 * @param len    the length of the class bytecode
	 * @param pd     the protection domain of the class
	 * @return the class as specified by the designated classloader
	 */
	public static Class defineClass0(ClassLoader cl, String name, byte[] b, int off, int len,
	                                 ProtectionDomain pd) {
		// A null result means the class is left as is, so the caller's array, offset and length go
		// through unchanged.
		byte[] newBytes = InstrumenterProxy.instrument(name, cl, b, off, len);
		if (newBytes != null) {
			// The instrumented array holds only the class bytes, so the offset resets to 0 and the
			// length becomes the whole new array. For example, an input of off=16, len=900 that
			// instruments to 1024 bytes is passed on as off=0, len=1024.
			b = newBytes;
			off = 0;
			len = b.length;
		}
		//
		Object[] args;
		{
			// The order must match the target descriptor exactly (name, bytes, offset, length,
			// domain), because reflection binds arguments by position.
			args = new Object[]{
					name,
					b,
					new Integer(off),
					new Integer(len),
					pd
			};
		}

		// The real ClassLoader method runs with the possibly replaced bytes, and its result or
		// exception comes back to the caller.
		return invokeClassLoaderMethod(STD_SIG_INFO_01, cl, args);
	} // end defineClass0


	///////////////////////////////
	//
	// DEFINE_CLASS_0
	///////////////////////////////

	private static final ClassLoaderSigInfo STD_SIG_INFO_02 = new ClassLoaderSigInfo("defineClass0", false,
	                                                                                 "(Ljava/lang/String;[BII)Ljava/lang/Class;");

	/**
	 * THIS METHOD GETS INVOKED BY THE DEFINE_CLASS0 METHOD AND MUST CONFORM TO ITS
	 * SIGNATURE: "(Ljava/lang/String;[BII)Ljava/lang/Class;"
	 * <p/>
	 * 0 - name
	 * 1 - bytecode
	 * 2 - offset
	 * 3 - length
	 *
	 * @param cl     the classloader that invoked this method
	 * @param name   the name of the class being defined
	 * @param b      the bytecode for that class
	 * @param off    the offset of the bytecode
	 * @param len    the length of the class bytecode
	 * @return the class as specified by the designated classloader
	 */
	public static Class defineClass0(ClassLoader cl, String name, byte[] b, int off, int len) {
		// This is the same instrument-then-delegate step as the other overloads, for the
		// descriptor with no protection domain.
		byte[] newBytes = InstrumenterProxy.instrument(name, cl, b, off, len);
		if (newBytes != null) {
			b = newBytes;
			off = 0;
			len = b.length;
		}
		//
		Object[] args;
		{
			// There are four arguments, matching "(Ljava/lang/String;[BII)"; adding or dropping
			// one would make the reflective call fail.
			args = new Object[]{
					name,
					b,
					new Integer(off),
					new Integer(len)
			};
		}
		return invokeClassLoaderMethod(STD_SIG_INFO_02, cl, args);
	} // end defineClass0


	///////////////////////////////
	//
	// DEFINE_CLASS_0
	///////////////////////////////

	private static final ClassLoaderSigInfo STD_SIG_INFO_03 = new ClassLoaderSigInfo("defineClass0", false,
	                                                                                 "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;[Ljava/security/cert/Certificate;[B)Ljava/lang/Class;");

	/**
	 * THIS METHOD GETS INVOKED BY THE DEFINE_CLASS0 METHOD AND MUST CONFORM TO ITS
	 * SIGNATURE: "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;[Ljava/security/cert/Certificate;[B)Ljava/lang/Class;"
	 * <p/>
	 * 0 - name
	 * 1 - bytecode
	 * 2 - offset
	 * 3 - length
	 *
	 * @param cl     the classloader that invoked this method
	 * @param name   the name of the class being defined
	 * @param b      the bytecode for that class
	 * @param off    the offset of the bytecode
	 * @param len    the length of the class bytecode
	 * @param pd     the protection domain of the class
	 * @param cerz   the certificates, passed through unchanged
	 * @param array  passed through unchanged
	 * @return the class as specified by the designated classloader
	 */
	public static Class defineClass0(ClassLoader cl, String name, byte[] b, int off, int len,
	                                 ProtectionDomain pd, Certificate[] cerz, byte[] array) {
		// Only name, bytes, offset and length go to the instrumenter; the certificates and the
		// trailing array are passed along untouched.
		byte[] newBytes = InstrumenterProxy.instrument(name, cl, b, off, len);
		if (newBytes != null) {
			b = newBytes;
			off = 0;
			len = b.length;
		}
		//
		Object[] args;
		{
			// The seven elements follow the descriptor order, so the certificates come before the
			// trailing byte array.
			args = new Object[]{
					name,
					b,
					new Integer(off),
					new Integer(len),
					pd,
					cerz,
					array
			};
		}
		return invokeClassLoaderMethod(STD_SIG_INFO_03, cl, args);
	} // end defineClass0


	///////////////////////////////
	//
	// DEFINE_CLASS_0
	///////////////////////////////

	private static final ClassLoaderSigInfo STD_SIG_INFO_04 = new ClassLoaderSigInfo("defineClass0", false,
	                                                                                 "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;Z)Ljava/lang/Class;");

	/**
	 * THIS METHOD GETS INVOKED BY THE DEFINE_CLASS0 METHOD AND MUST CONFORM TO ITS
	 * SIGNATURE: "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;Z)Ljava/lang/Class;"
	 * <p/>
	 * 0 - name
	 * 1 - bytecode
	 * 2 - offset
	 * 3 - length
	 * 4 - pd
	 *
	 * @param cl     the classloader that invoked this method
	 * @param name   the name of the class being defined
	 * @param b      the bytecode for that class
	 * @param off    the offset of the bytecode
	 * @param len    the length of the class bytecode
	 * @param pd     the protection domain of the class
	 * @param verify flag indicating if verification should be performed
	 * @return the class as specified by the designated classloader
	 */
	public static Class defineClass0(ClassLoader cl, String name, byte[] b, int off, int len,
	                                 ProtectionDomain pd, boolean verify) {
		// The verify flag plays no part in instrumentation and is only forwarded.
		byte[] newBytes = InstrumenterProxy.instrument(name, cl, b, off, len);
		if (newBytes != null) {
			b = newBytes;
			off = 0;
			len = b.length;
		}
		//
		Object[] args;
		{
			// The primitive boolean is boxed so that reflection can unbox it to the Z parameter.
			args = new Object[]{
					name,
					b,
					new Integer(off),
					new Integer(len),
					pd,
					new Boolean(verify)
			};
		}

		return invokeClassLoaderMethod(STD_SIG_INFO_04, cl, args);
	} // end defineClass0


	///////////////////////////////
	//
	// DEFINE_CLASS_1
	///////////////////////////////

	private static final ClassLoaderSigInfo STD_SIG_INFO_05 = new ClassLoaderSigInfo("defineClass1", false,
	                                                                                 "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;Ljava/lang/String;)Ljava/lang/Class;");

	/**
	 * THIS METHOD GETS INVOKED BY THE DEFINE_CLASS1 METHOD AND MUST CONFORM TO ITS
	 * SIGNATURE: "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;Ljava/lang/String;)Ljava/lang/Class;"
	 * <p/>
	 * 0 - name
	 * 1 - bytecode
	 * 2 - offset
	 * 3 - length
	 * 4 - pd
	 * 5 - location
	 *
	 * @param cl       the classloader that invoked this method
	 * @param name     the name of the class being defined
	 * @param b        the bytecode for that class
	 * @param offset   the offset of the bytecode
	 * @param len      the length of the class bytecode
	 * @param pd       the protection domain of the class
	 * @param location the location where the loader is looking for the bytecode
	 * @return the class as specified by the designated classloader
	 */
	public static Class defineClass1(ClassLoader cl, String name, byte[] b, int offset, int len,
	                                 ProtectionDomain pd, String location) {
		// Instrumentation sees the same name and byte range whether or not a location is supplied.
		byte[] newBytes = InstrumenterProxy.instrument(name, cl, b, offset, len);
		if (newBytes != null) {
			b = newBytes;
			offset = 0;
			len = b.length;
		}
		//
		Object[] args;
		{
			// The location string sits at index 5, right after the protection domain, to match the
			// descriptor.
			args = new Object[]{
					name,
					b,
					new Integer(offset),
					new Integer(len),
					pd,
					location
			};
		}
		return invokeClassLoaderMethod(STD_SIG_INFO_05, cl, args);
	} // end defineClass1


	///////////////////////////////
	//
	// DEFINE_CLASS_1
	///////////////////////////////

	private static final ClassLoaderSigInfo STD_SIG_INFO_06 = new ClassLoaderSigInfo("defineClass1", false,
	                                                                                 "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;Ljava/lang/String;Z)Ljava/lang/Class;");

	/**
	 * THIS METHOD GETS INVOKED BY THE DEFINE_CLASS1 METHOD AND MUST CONFORM TO ITS
	 * SIGNATURE: "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;Ljava/lang/String;Z)Ljava/lang/Class;"
	 * <p/>
	 * 0 - name
	 * 1 - bytecode
	 * 2 - offset
	 * 3 - length
	 * 4 - pd
	 * 5 - location
	 * 6 - verify
	 *
	 * @param cl       the classloader that invoked this method
	 * @param name     the name of the class being defined
	 * @param b        the bytecode for that class
	 * @param offset   the offset of the bytecode
	 * @param len      the length of the class bytecode
	 * @param pd       the protection domain of the class
	 * @param location the location where the loader is looking for the bytecode
	 * @param verify   flag indicating if verification should be performed
	 * @return the class as specified by the designated classloader
	 */
	public static Class defineClass1(ClassLoader cl, String name, byte[] b, int offset, int len,
	                                 ProtectionDomain pd, String location, boolean verify) {
		// This is the defineClass1 variant that also carries a verify flag.
		byte[] newBytes = InstrumenterProxy.instrument(name, cl, b, offset, len);
		if (newBytes != null) {
			b = newBytes;
			offset = 0;
			len = b.length;
		}
		//
		Object[] args;
		{
			// There are seven arguments in descriptor order, ending with the boxed verify flag.
			args = new Object[]{
					name,
					b,
					new Integer(offset),
					new Integer(len),
					pd,
					location,
					new Boolean(verify)
			};
		}
		return invokeClassLoaderMethod(STD_SIG_INFO_06, cl, args);
	} // end defineClass1


	///////////////////////////////
	//
	// DEFINE_CLASS_2
	///////////////////////////////

	private static final ClassLoaderSigInfo STD_SIG_INFO_07 = new ClassLoaderSigInfo("defineClass2", true,
	                                                                                 "(Ljava/lang/String;Ljava/nio/ByteBuffer;IILjava/security/ProtectionDomain;Ljava/lang/String;)Ljava/lang/Class;");

	/**
	 * THIS METHOD GETS INVOKED BY THE DEFINE_CLASS2 METHOD AND MUST CONFORM TO ITS
	 * SIGNATURE: "(Ljava/lang/String;Ljava/nio/ByteBuffer;IILjava/security/ProtectionDomain;Ljava/lang/String;)Ljava/lang/Class;"
	 * <p/>
	 * 0 - name
	 * 1 - buffer
	 * 2 - offset
	 * 3 - length
	 * 4 - pd
	 * 5 - location
	 *
	 * @param cl       the classloader that invoked this method
	 * @param name     the name of the class being defined
	 * @param b        the buffer that holds the bytecode for that class
	 * @param offset   the offset of the bytecode
	 * @param len      the length of the class bytecode
	 * @param pd       the protection domain of the class
	 * @param location the location where the loader is looking for the bytecode
	 * @return the class as specified by the designated classloader
	 */
	public static Class defineClass2(ClassLoader cl, String name, ByteBuffer b, int offset, int len,
	                                 ProtectionDomain pd, String location) {
		// This overload receives a ByteBuffer, so the buffer overload of the instrumenter is used.
		ByteBuffer bufferPassBack = InstrumenterProxy.instrument(name, cl, b, offset, len);
		if (bufferPassBack != null) {
			b = bufferPassBack;
			offset = 0;
			// For a replacement buffer, the length is its remaining bytes counted from the current
			// position, not its capacity, and the offset resets to 0.
			len = b.remaining();
		}
		//
		Object[] args;
		{
			// The buffer goes at index 1 where the other overloads put a byte array; this is why
			// the signature info marks byteBufferUsed as true.
			args = new Object[]{
					name,
					b,
					new Integer(offset),
					new Integer(len),
					pd,
					location
			};
		}
		return invokeClassLoaderMethod(STD_SIG_INFO_07, cl, args);
	} // end defineClass2


	///////////////////////////////
	//
	// DEFINE_CLASS_2
	///////////////////////////////

	private static final ClassLoaderSigInfo STD_SIG_INFO_08 = new ClassLoaderSigInfo("defineClass2", true,
	                                                                                 "(Ljava/lang/String;Ljava/nio/ByteBuffer;IILjava/security/ProtectionDomain;Ljava/lang/String;Z)Ljava/lang/Class;");

	/**
	 * THIS METHOD GETS INVOKED BY THE DEFINE_CLASS2 METHOD AND MUST CONFORM TO ITS
	 * SIGNATURE: "(Ljava/lang/String;Ljava/nio/ByteBuffer;IILjava/security/ProtectionDomain;Ljava/lang/String;Z)Ljava/lang/Class;"
	 * <p/>
	 * 0 - name
	 * 1 - buffer
	 * 2 - offset
	 * 3 - length
	 * 4 - pd
	 * 5 - location
	 * 6 - verify
	 *
	 * @param cl       the classloader that invoked this method
	 * @param name     the name of the class being defined
	 * @param b        the buffer that holds the bytecode for that class
	 * @param offset   the offset of the bytecode
	 * @param len      the length of the class bytecode
	 * @param pd       the protection domain of the class
	 * @param location the location where the loader is looking for the bytecode
	 * @param verify   flag indicating if verification should be performed
	 * @return the class as specified by the designated classloader
	 */
	public static Class defineClass2(ClassLoader cl, String name, ByteBuffer b, int offset, int len,
	                                 ProtectionDomain pd, String location, boolean verify) {
		// This is the same buffer handling as the six-argument defineClass2, with verify added.
		ByteBuffer bufferPassBack = InstrumenterProxy.instrument(name, cl, b, offset, len);
		if (bufferPassBack != null) {
			b = bufferPassBack;
			offset = 0;
			// The length must be read from the returned buffer before it is handed on, because
			// anything that reads the buffer moves its position.
			len = b.remaining();
		}
		//
		Object[] args;
		{
			// The boxed verify flag is the last element, matching the trailing Z in the
			// descriptor.
			args = new Object[]{
					name,
					b,
					new Integer(offset),
					new Integer(len),
					pd,
					location,
					new Boolean(verify)
			};
		}
		return invokeClassLoaderMethod(STD_SIG_INFO_08, cl, args);
	} // end defineClass2


	///////////////////////////////
	//
	// DEFINE_CLASS_IMPL
	///////////////////////////////

	private static final ClassLoaderSigInfo STD_SIG_INFO_09 = new ClassLoaderSigInfo("defineClassImpl", false,
	                                                                                 "(Ljava/lang/String;[BII)Ljava/lang/Class;");

	/**
	 * THIS METHOD GETS INVOKED BY THE DEFINE_CLASS_IMPL METHOD AND MUST CONFORM TO ITS
	 * SIGNATURE: "(Ljava/lang/String;[BII)Ljava/lang/Class;"
	 * <p/>
	 * 0 - name
	 * 1 - bytecode
	 * 2 - offset
	 * 3 - length
	 *
	 * @param cl     the classloader that invoked this method
	 * @param name   the name of the class being defined
	 * @param b      the bytecode for that class
	 * @param off    the offset of the bytecode
	 * @param len    the length of the class bytecode
	 * @return the class as specified by the designated classloader
	 */
	public static Class defineClassImpl(ClassLoader cl, String name,
	                                    byte[] b, int off, int len) {
		// This is the defineClassImpl form with the same four-argument layout as the second
		// defineClass0.
		byte[] newBytes = InstrumenterProxy.instrument(name, cl, b, off, len);
		if (newBytes != null) {
			b = newBytes;
			off = 0;
			len = b.length;
		}
		//
		Object[] args;
		{
			// The argument array has the same shape as the second defineClass0; only the target
			// method name differs.
			args = new Object[]{
					name,
					b,
					new Integer(off),
					new Integer(len)
			};
		}
		return invokeClassLoaderMethod(STD_SIG_INFO_09, cl, args);
	} // end defineClassImpl


	///////////////////////////////
	//
	// DEFINE_CLASS_IMPL
	///////////////////////////////

	private static final ClassLoaderSigInfo STD_SIG_INFO_10 = new ClassLoaderSigInfo("defineClassImpl", false,
	                                                                                 "(Ljava/lang/String;[BIILjava/lang/Object;)Ljava/lang/Class;");

	/**
	 * THIS METHOD GETS INVOKED BY THE DEFINE_CLASS_IMPL METHOD AND MUST CONFORM TO ITS
	 * SIGNATURE: "(Ljava/lang/String;[BIILjava/lang/Object;)Ljava/lang/Class;"
	 * <p/>
	 * 0 - name
	 * 1 - bytecode
	 * 2 - offset
	 * 3 - length
	 *
	 * @param cl        the classloader that invoked this method
	 * @param name      the name of the class being defined
	 * @param b         the bytecode for that class
	 * @param off       the offset of the bytecode
	 * @param len       the length of the class bytecode
	 * @param anExtraOne some special arg
	 * @return the class as specified by the designated classloader
	 */
	public static Class defineClassImpl(ClassLoader cl, String name,
	                                    byte[] b, int off, int len, Object anExtraOne) {
		// The extra Object argument is not given to the instrumenter.
		byte[] newBytes = InstrumenterProxy.instrument(name, cl, b, off, len);
		if (newBytes != null) {
			b = newBytes;
			off = 0;
			len = b.length;
		}
		//
		Object[] args;
		{
			// anExtraOne is forwarded as the fifth argument, matching the Ljava/lang/Object;
			// parameter.
			args = new Object[]{
					name,
					b,
					new Integer(off),
					new Integer(len),
					anExtraOne
			};
		}
		return invokeClassLoaderMethod(STD_SIG_INFO_10, cl, args);
	} // end defineClassImpl


	/**
	 * Calls the reflected ClassLoader method on cl. Errors and runtime exceptions thrown by the
	 * target are rethrown as they are, so callers see the same failures a direct call would give.
	 */
	private static Class invokeClassLoaderMethod(SignatureInfo sigInfo,
	                                             ClassLoader cl,
	                                             Object[] args) {
		Throwable cause = null;
		//
		try {
			// getMethod() is assumed to resolve the ClassLoader method named in sigInfo.
			return (Class) (sigInfo.getMethod()).invoke(cl, args);
		}
		catch (InvocationTargetException ite) {
			// The exception is unwrapped so the caller never sees reflection's
			// InvocationTargetException wrapper.
			cause = ite.getTargetException();
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			else if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			//
			//  should not get here, but...
			//
			ite.printStackTrace();
		}
		catch (Throwable t) {
			// Reflection failures such as access errors land here. cause is still null, so the
			// Error thrown below has no cause.
			t.printStackTrace();
		}
		// Checked target exceptions and reflection failures both end as an Error, because this
		// method cannot declare checked exceptions.
		throw (new Error(cause));
	} // end invokeClassLoaderMethod


	/**
	 * The "instrumentable" method signature descriptors.
	 */
	private static final SignatureInfo[] SIGNATURE_INFOs = {
			STD_SIG_INFO_01,
			STD_SIG_INFO_02,
			STD_SIG_INFO_03,
			STD_SIG_INFO_04,
			STD_SIG_INFO_05,
			STD_SIG_INFO_06,
			STD_SIG_INFO_07,
			STD_SIG_INFO_08,
			STD_SIG_INFO_09,
			STD_SIG_INFO_10,
	};

	/**
	 * This returns the internal array itself, so callers must not modify it.
	 */
	public static SignatureInfo[] getClassLoaderSignatures() {
		return (SIGNATURE_INFOs);
	}


	/**
	 * Binds each descriptor to java.lang.ClassLoader with a fixed set of numeric settings shared
	 * by all ten signatures.
	 */
	private static class ClassLoaderSigInfo extends SignatureInfo {

		public ClassLoaderSigInfo(String methodName, boolean byteBufferUsed,
		                          String methodSig) {
			// The numeric arguments are the same for every signature; their meaning is defined by
			// SignatureInfo.
			super("java.lang.ClassLoader",
			      methodName,
			      byteBufferUsed,
			      (short) 2,
			      methodSig,
			      0,
			      1, 2, 3, 4);
		}
	}


} // end ClassLoaderPartner
