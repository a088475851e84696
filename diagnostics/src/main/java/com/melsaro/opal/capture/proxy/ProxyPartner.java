/*
 * Stands in for java.lang.reflect.Proxy.defineClass0 in its two shapes. Each overload hands the
 * incoming class bytes to InstrumenterProxy.instrument, uses the returned bytes when there are
 * any, and then calls the Proxy method described by its ProxySigInfo through reflection.
 * invokeProxyMethod rethrows unchecked failures from that call unchanged and wraps the rest in an
 * Error. getProxySignatures publishes both descriptors with their argument positions.
 */
package com.melsaro.opal.capture.proxy;

import java.lang.reflect.InvocationTargetException;

public class ProxyPartner
{

    private ProxyPartner()
    {
    }

    ///////////////////////////////////////////////////////////////////////////
    // java.lang.reflect.Proxy.defineClass0 proxy
    //////////////////////////////////////////////////////////////////////////
    private final static ProxySigInfo STD_SIG_INFO_1 = new ProxySigInfo(
        "defineClass0", "(Ljava/lang/ClassLoader;Ljava/lang/String;[BII)Ljava/lang/Class;");

    public static Class defineClass0(ClassLoader classLoader,
        String className, byte[] bytes, int offset, int length)
    {
        byte[] newBytes = InstrumenterProxy.instrument(
            className, classLoader, bytes, offset, length);
        // A null result keeps the caller's array, offset and length untouched.
        if (newBytes != null)
        {
            bytes = newBytes;
            // The replacement array is used whole, so the window restarts at zero; for example,
            // offset 16 and length 200 into the old buffer become offset 0 and length 240 for a
            // 240-byte result.
            offset = 0;
            length = newBytes.length;
        }

        // Method.invoke takes objects, so the ints are boxed, and the order must follow the
        // descriptor in STD_SIG_INFO_1.
        Object[] args = new Object[]
        {   classLoader,
            className,
            bytes,
            new Integer(offset),
            new Integer(length)
        };

        return invokeProxyMethod(STD_SIG_INFO_1, args);
    }

    private final static ProxySigInfo STD_SIG_INFO_2 = new ProxySigInfo(
        "defineClass0", "(Ljava/lang/ClassLoader;Ljava/lang/String;[BIILjava/lang/Object;[Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Class;");

    public static Class defineClass0(ClassLoader classLoader,
        String className, byte[] bytes, int offset, int length,
        Object protectionDomain, Object[] extraArgs,
        Object extraArg)
    {
        byte[] newBytes = InstrumenterProxy.instrument(
            className, classLoader, bytes, offset, length);
        if (newBytes != null)
        {
            bytes = newBytes;
            offset = 0;
            length = newBytes.length;
        }

        Object[] args = new Object[]
        {   classLoader,
            className,
            bytes,
            new Integer(offset),
            new Integer(length),
            protectionDomain,
            extraArgs,
            extraArg
        };

        return invokeProxyMethod(STD_SIG_INFO_2, args);
    }

    /**
     * Calls the resolved Proxy method statically, hence the null receiver.
     */
    private static Class invokeProxyMethod(SignatureInfo info, Object[] args)
    {
        Throwable cause = null;
        try
        {
            return (Class) info.getMethod().invoke(null, args);
        }
        catch (InvocationTargetException ite)
        {
            // Errors and runtime exceptions from the target reach the caller as they were thrown;
            // checked ones are printed and end in the Error below.
            cause = ite.getTargetException();
            if (cause instanceof Error)
                throw (Error) cause;
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            ite.printStackTrace();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        // Reached for a checked target exception, which is carried as the cause, or for any other
        // reflective failure, in which case cause is still null.
        throw new Error(cause);
    }

    ///////////////////////////////////////////////////////////////////////////
    // other static information
    //////////////////////////////////////////////////////////////////////////
    private final static SignatureInfo[] SIGNATURE_INFOs =
        new SignatureInfo[]
        {
            STD_SIG_INFO_1,
            STD_SIG_INFO_2,
        };

    public static SignatureInfo[] getProxySignatures()
    {
        return SIGNATURE_INFOs;
    }

    private static class ProxySigInfo extends SignatureInfo
    {

        public ProxySigInfo(String methodName, String signature)
        {
            // Arguments 0 to 4 hold the class loader, class name, bytes, offset and length,
            // matching the parameter order of both defineClass0 overloads.
            super("java.lang.reflect.Proxy", methodName, false, (short)10,
                signature, 0, 1, 2, 3, 4);
        }
    }

}
