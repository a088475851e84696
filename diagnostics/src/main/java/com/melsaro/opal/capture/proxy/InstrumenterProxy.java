package com.melsaro.opal.capture.proxy;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.opal.capture.JavaProbe;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;

/**
 * Static entry point that class-loading hooks call into. It lazily acquires the IInstrumenter and
 * returns null whenever a class should be left unchanged.
 */
public class InstrumenterProxy extends AnyProxy {
    // Class loading debug levels
    private static final int DEBUG_NONE = 0;
    private static final int DEBUG_INSTRUMENTABLE = 1;
    private static final int DEBUG_ALL = 2;
    /**
     * Fixed at DEBUG_NONE; the levels above are the other values it can take.
     */
    private static final int CLASS_LOAD_DEBUG_LEVEL = DEBUG_NONE;

    private static IInstrumenter instrumenter = null;
    private static final byte UNINITIALIZED = 0;
    private static final byte INITIALIZING = 1;
    private static final byte INITIALIZED = 2;
    /**
     * Volatile so unsynchronized readers in the instrument paths see state changes made inside the
     * synchronized acquireImplementation.
     */
    private static volatile byte state = UNINITIALIZED;
    /**
     * Not volatile, so a change made on one thread may not be seen right away by another.
     */
    private static boolean instrumentationDisabled = false;

    public static final String LOG_RUNTIME_METHOD = "logRuntime";
    /**
     * JVM method descriptors for the two logRuntime overloads, which instrumentation inserted into
     * templates refers to.
     */
    public static final String LOG_RUNTIME_SIG = "(Ljava/lang/Throwable;)V";
    public static final String LOG_RUNTIME_STR_SIG = "(Ljava/lang/String;)V";

    public static void disableInstrumentation() {
        instrumentationDisabled = true;
    }

    public static void enableInstrumentation() {
        instrumentationDisabled = false;
    }

    /**
     * Moves state UNINITIALIZED to INITIALIZING to INITIALIZED. On failure it goes back to
     * UNINITIALIZED so a later call can retry.
     */
    private synchronized static void acquireImplementation() {
        if (state != UNINITIALIZED) // don't do it twice
            return;

        // Check to make sure this is a usable ClassLoader.  If there is no system classloader
        // yet we can't do anything else.
        try {
            // Called only for its side effect; a ClassLoader that is still being built throws
            // IllegalStateException here, which means startup is too early to proceed.
            ClassLoader.getSystemClassLoader(); // throws exception if the system classloader is incomplete
        }
        catch(IllegalStateException ise) {
            // Not a useable classloader, return before marking state != UNINITIALIZED
            return;
        }
        // Setting INITIALIZING first makes classes loaded while getModuleObject runs go back
        // uninstrumented instead of recursing into acquisition.
        state = INITIALIZING;
        try {
            instrumenter = (IInstrumenter) getModuleObject(IInstrumenter.class);
            state = INITIALIZED;
        }
        catch (Throwable t) {
            // Reset so that a later request can try again
            state = UNINITIALIZED;
            // Also prints directly, since the logging system itself may be unusable this early in
            // startup.
            t.printStackTrace();
            JavaProbe.getLog("capture.proxy").severe("Error acquiring proxy implementation",t);
        }
    }

    // Called by instrumentation inserted into templates
    public static void logRuntime(Throwable t) {
        Logger log = JavaProbe.getLog("capture.proxy");
        log.severe("Instrumentation runtime error",t);
    }

    // Called by instrumentation inserted into templates
    public static void logRuntime(String error) {
        Logger log = JavaProbe.getLog("capture.proxy");
        log.severe("Instrumentation runtime error: " + error);
    }

    /**
     * Instrument a class with the given binary data from a classloader.
     * @param className The name of the class to be instrumented as known to the classloader.
     * @param classLoader The classloader that will be used to load the class.
     * @param classData  The binary data presumably in class file format
     * @param length The number of bytes in classData to use.
     * @return The instrumented version of the class data, null if not instrumented.
     */
    public static byte[] instrument(String className, ClassLoader classLoader, byte[] classData, int offset, int length) {
        return handleClassLoaderRequest(className,classLoader,classData,offset,length,false,true);
    }

    /**
     * A version of `instrument' that operates on ByteBuffer objects instead of byte
     * arrays.  Useful when the caller is operating on buffer data, e.g. when working with
     * NIO network or file I/O.
     */
    public static ByteBuffer instrument(String name,
                                        ClassLoader loader,
                                        ByteBuffer buf,
                                        int offset,
                                        int classLength) {
        // Copy bytes to a local buffer
        byte[] tmpBytes = new byte[classLength];
        // This moves the caller's buffer position, which ends up at offset + classLength.
        buf.position(offset);
        buf.get(tmpBytes);

        byte[] newBytes = handleClassLoaderRequest(name, loader, tmpBytes, 0, classLength, false, true);

        if (null == newBytes) {
            return null;
        }

        // Copy the new data into a freshly allocated direct buffer and return it.
        int newSize = newBytes.length;
        // The result is always a direct buffer, whatever kind of buffer was passed in. It is
        // rewound so reading starts at 0.
        ByteBuffer result = ByteBuffer.allocateDirect(newSize);
        for (int i=0; i<newSize; i++) {
            result.put(newBytes[i]);
        }
        result.rewind();
        return result;
    }

    // The extra Object[] argument is currently unused
    public static byte[] instrument(Class hostingClass, byte[] classData, Object [] args) {
        ClassLoader classLoader = (hostingClass == null) ? null : hostingClass.getClassLoader();
        // The className is passed as null here. classData must not be null, because its length is
        // read first.
        return handleClassLoaderRequest(null,classLoader,classData,0,classData.length,false,true);
    }

    // Used by instrument() and not by JRockitManagement so that the semantics of being
    // instrumented through the classloader vs. directly are different
    private static byte[] handleClassLoaderRequest(String className, ClassLoader classLoader,byte[] classData, int offset,int length,boolean restricted,boolean shouldPreprocess) {
        // When JVM callbacks do the instrumenting, the classloader-hook path steps aside so no
        // class gets instrumented twice.
        if (ProbeEnvironment.usingJVMcallbacks()) {
            // if JVM callbacks will instrument, this callback should not
            return null;
            
        }
        return handleInstrumentationRequest(className,classLoader,classData,offset,length,restricted,shouldPreprocess);
    }

    /**
     * The main instrumentation interface method.
     * @param className The name of the class, null if unavailable
     * @param classLoader The ClassLoader (null for system)
     * @param classData A byte[] which is a complete ".class" file data value
     * @param offset The first index into `classData' to use for this class
     * @param length The length of data in `classData' to use (offset+length <= size of classData)
     */
    public static byte[] instrument(String className,
                                    ClassLoader classLoader,
                                    byte[] classData,
                                    int offset,
                                    int length,
                                    boolean restricted,
                                    boolean shouldPreprocess) {
        return handleInstrumentationRequest(className,classLoader,classData,offset,length,restricted,shouldPreprocess);
    }

    /**
     * Shared path for all instrument entry points. Every failure, including a Throwable, is logged
     * and turned into null so class loading is never broken.
     */
    private static byte[] handleInstrumentationRequest(String className,ClassLoader classLoader,byte[] classData,int offset,int length,boolean restricted,boolean shouldPreprocess) {
        try {
            // Skip class loaders the probe may not instrument, disabled instrumentation,
            // initialization in progress and missing data.
            if (!JavaProbe.canInstrumentClassLoader(classLoader) || instrumentationDisabled ||
                state == INITIALIZING || null == classData)
            {
                return null;
            }
            // Acquisition happens lazily on the first usable request. Early requests return null,
            // so classes loaded before acquisition stay uninstrumented.
            if (state != INITIALIZED) {
                acquireImplementation();
                if (state != INITIALIZED) {
                    return null; // not acquired yet (too early in startup)
                }
            }
            
            // Don't instrument the classes that we create in our generated code
            if (className != null && className.startsWith("com.melsaro.opal.capture.gen")) {
                return null;
            }
            
            // and finally, call the real instrument function to enact the instrumentation process
            return instrumenter.instrument(className,classLoader,classData,offset,length,restricted,shouldPreprocess);
        }
        catch (Throwable t) {
			JavaProbe.getLog("capture.proxy").severe("Error instrumenting class " + className,t);
            return null;
        }
    }

    /**
     * Follows the same gating as handleInstrumentationRequest, but the checks run in a different
     * order and nothing is returned.
     */
    public static void preProcess(ClassLoader classLoader, String name, byte[] bytes, int offset, int length) {
        try {
            if (state == INITIALIZING || instrumentationDisabled ||
                !JavaProbe.canInstrumentClassLoader(classLoader) || null == bytes)
            {
                return;
            }
            if (state != INITIALIZED) {
                acquireImplementation();
                if (state != INITIALIZED) {
                    return;
                }
            }
            instrumenter.preProcess(classLoader, bytes, offset, length);
        } catch (Throwable t) {
			JavaProbe.getLog("capture.proxy").severe("Error preProcessing class ",t);
        }
    }

    /**
     * Looks up the binary data of a class generated by the instrumenter.
     *
     * @param className    The valid, dot-delimited class name
     * @param classLoader  The target classloader to which this class
     *                     would be added.
     * @return The class binary data in the appropriate format, or
     *         null if not known.
     */
    public static byte[] findGeneratedClass(String className,
                                            ClassLoader classLoader)
    {
        byte[] ret = null;
        
        // Returns null until the instrumenter has been acquired, and for names outside the
        // generated package.
        if (className != null && 
            className.startsWith("com.melsaro.opal.capture.gen") && 
            instrumenter != null)
        {
            // Delegate the call to a more concrete implementation in the
            // Instrumentation Agent
            ret = instrumenter.findGeneratedClass(className, classLoader);
        }
        return ret;
    }

    private static String toString(ClassLoader classLoader) {
        return (null==classLoader)?"null":classLoader.getClass().getName()+"-"+classLoader.hashCode();
    }
    
    /**
     * Command-line harness. An existing file is treated as class bytes and instrumented; any other
     * argument is taken as a class name and loaded.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: InstrumenterProxy [className]");
            System.err.flush();
            System.exit(1);
        }
        File f = new File(args[0]);
        if (f.exists()) {
            System.out.println("Causing class in file : " + args[0] + " to be instrumented.");
            byte [] data = new byte[(int)f.length()];
            FileInputStream fis = new FileInputStream(f);
            // A single read() call may return fewer bytes than the file length.
            fis.read(data);
            instrument(null,InstrumenterProxy.class.getClassLoader(),data,0,data.length,false,false);
        }
        else {
            System.out.println("Causing class named : "+args[0]+" to be loaded.");
            Class.forName(args[0]);
        }
    }
}
