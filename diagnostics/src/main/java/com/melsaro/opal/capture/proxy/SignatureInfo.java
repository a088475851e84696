/*
 * Describes one static method to stand in for: its owning class, name and JVM descriptor, plus
 * flags, whether a byte buffer is used, and the argument positions of the class loader, class
 * name, bytes, offset and length. getMethod turns the descriptor's parameter section into Class
 * objects with SignatureCracker, looks the method up on the owning class, makes it accessible and
 * caches it for later calls. staticSignature builds a descriptor with the owning class added as a
 * leading parameter.
 */
package com.melsaro.opal.capture.proxy;

import com.melsaro.opal.capture.JavaProbe;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * This class simply holds pertinent information about a proxy.
 */
public class SignatureInfo
{
    /**
     * Zero-based argument positions; ProxySigInfo sets them to 0 through 4 in defineClass0's
     * parameter order.
     */
    public final int classLoaderRegister;
    public final int bytesRegister;
    public final int classNameRegister;
    public final int offsetRegister;
    public final int lengthRegister;

    public final String signature;
    public final String methodName;
    public final String className;

    public final short flags;

    public final boolean byteBufferUsed;

    /**
     * Cached on the first successful lookup; after a failure it stays null, so each later
     * getMethod call repeats the lookup and returns null.
     */
    private java.lang.reflect.Method method;

    public SignatureInfo(String aClassName, String aMethodName,
        boolean isByteBufferUsed, short useFlags, String aSignature,
        int classLoaderReg, int classNameReg, int bytesReg,
        int offsetReg, int lengthReg)
    {
        classLoaderRegister = classLoaderReg;
        bytesRegister = bytesReg;

        classNameRegister = classNameReg;

        offsetRegister = offsetReg;
        lengthRegister = lengthReg;

        signature = aSignature;
        methodName = aMethodName;
        className = aClassName;
        byteBufferUsed = isByteBufferUsed;
        flags = useFlags;
    }

    /**
     * Returns the signature with the owning class inserted as the first
     * argument type.
     */
    public String staticSignature()
    {
        // substring(1) drops the opening parenthesis; for className java.lang.reflect.Proxy and
        // signature (I)V, the result is (Ljava/lang/reflect/Proxy;I)V.
        return "("
            + "L" + className.replace('.','/') + ";"
            + signature.substring(1);
    }

    public java.lang.reflect.Method getMethod()
    {
        if (method == null)
        {
            try
            {
                Class c = Class.forName(className);
                Class[] classes = getSignatureClasses();

                Method tmp = null;
                // getDeclaredMethod searches only the named class, not its superclasses, and
                // matches parameter types exactly.
                tmp = c.getDeclaredMethod(methodName, classes);

                // Allow invoking methods that are not public
                tmp.setAccessible(true);
                method = tmp;
            }
            catch(Throwable t)
            {
                JavaProbe.getLog(SignatureInfo.class).severe(
                    "Failed to find method " + methodName + signature
                    + " in " + className, t);
            }
        }

        return method;
    }

    private Class[] getSignatureClasses() throws ClassNotFoundException
    {
        Class[] result = null;
        // Only the text between the parentheses is parsed, so the return type plays no part;
        // (Ljava/lang/ClassLoader;Ljava/lang/String;[BII)Ljava/lang/Class; yields ClassLoader,
        // String, byte[], int, int, and ()V yields an empty array.
        int closing = signature.indexOf(')');
        if (signature.startsWith("(") && closing > 0)
        {
            SignatureCracker sc = new SignatureCracker(
                signature.substring(1, closing));
            List classes = new ArrayList();
            while(true)
            {
                Class cl = sc.nextType();
                if (cl == null)
                    break;
                classes.add(cl);
            }
            return (Class[])classes.toArray(new Class[0]);
        }
        // Thrown for descriptors without a leading or closing parenthesis; getMethod catches and
        // logs it.
        throw new IllegalArgumentException("malformed signature "+signature);
    }

    private static class SignatureCracker
    {
        private String remaining;

        public SignatureCracker(String signature)
        {
            remaining = signature;
        }

        /**
         * Consumes one type from the front of remaining and returns its Class, or null once
         * nothing is left.
         */
        public Class nextType() throws ClassNotFoundException
        {
            Class cl;
            if (remaining.equals(""))
                cl = null;
            else
            {
                char c = remaining.charAt(0);
                switch(c)
                {
                case 'B':
                    cl = byte.class;
                    remaining  = remaining.substring(1);
                    break;
                case 'C':
                    cl = char.class;
                    remaining  = remaining.substring(1);
                    break;
                case 'D':
                    cl = double.class;
                    remaining  = remaining.substring(1);
                    break;
                case 'F':
                    cl = float.class;
                    remaining  = remaining.substring(1);
                    break;
                case 'I':
                    cl = int.class;
                    remaining  = remaining.substring(1);
                    break;
                case 'J':
                    cl = long.class;
                    remaining  = remaining.substring(1);
                    break;
                case 'L':
                    // Reads up to the next semicolon and converts slashes to dots before loading,
                    // so Ljava/lang/String; loads java.lang.String.
                    int semi = remaining.indexOf(';');
                    cl = Class.forName(remaining.substring(1, semi)
                        .replace('/','.'));
                    remaining  = remaining.substring(semi+1);
                    break;
                case 'S':
                    cl = short.class;
                    remaining  = remaining.substring(1);
                    break;
                case 'Z':
                    cl = boolean.class;
                    remaining  = remaining.substring(1);
                    break;
                case '[':
                    // Arrays recurse on the element type and then take the class of a zero-length
                    // array of it; [[B becomes byte[] and then byte[][].
                    remaining  = remaining.substring(1);
                    cl = nextType();
                    cl = Array.newInstance(cl, 0).getClass();
                    break;
                default:
                        // Any other character, including V, is rejected.
                        throw new IllegalArgumentException(
                            "unrecognized type signature '"+c+"'");
                }
            }
            return cl;
        }
    }
}
