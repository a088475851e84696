/*
 * Registers itself as the JRockit JVM's class preprocessor and passes the classes it receives to
 * InstrumenterProxy.instrument. The constructor reads probe.log.classloading, which turns on
 * per-class logging and dumping, and probe.classloading.skip, which is a binary bitmask of steps
 * to skip. Unless the object-init bit is set, the constructor first sends its own class file
 * through instrumentation, hooks the system class loaders and fetches an IInstrumenter from the
 * module loader. It registers the preprocessor in either case. preProcess hooks instrumentable
 * URLClassLoaders, skips the bootstrap loader and plain URLClassLoader, and converts slash names
 * to dotted names before delegating.
 */
package com.melsaro.opal.capture.proxy;

import com.bea.jvm.ClassPreProcessor;
import com.bea.jvm.JVMFactory;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.inst.hook.URLClassLoaderHook;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLClassLoader;

public class JRockitManagement implements ClassPreProcessor {
    private final int skipBitmask;
    private final boolean logClassloading;
    private final IInstrumenter instrumenter;
    /**
     * Every step mask includes bit 0, so a skip value with bit 0 set disables all steps; for
     * example, "100" parses to 4, which matches only CLASS_NAME_REPLACE (4 & 5 != 0) and stops
     * preProcess after loader hooking.
     */
    private static final int OBJECT_INIT = (1<<0);
    private static final int ALL_PRE_PROCESS = (1<<1) | (1<<0);
    private static final int CLASS_NAME_REPLACE = (1<<2) | (1<<0);
    private static final int PROXY_INSTRUMENT = (1<<3) | (1<<0);

    public  JRockitManagement() {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        logClassloading = Boolean.getBoolean("probe.log.classloading");
        int tmpBitmask = 0;
        IInstrumenter tmpInstrumenter = null;
        // binary bitmask of steps to skip
        String skipString = System.getProperty("probe.classloading.skip");
        if(null!=skipString) {
            try {
                // The value is parsed in radix 2, so "1010" gives 10; a malformed value is ignored
                // and leaves the mask at 0, which skips nothing.
                tmpBitmask = Integer.parseInt(skipString, 2);
            }
            catch(Throwable t) {
            }
        }
        skipBitmask = tmpBitmask;
        
        try {
                if(!shouldSkip(OBJECT_INIT)) {
                    // run one class through instrumentation up front
                    sendDummyBytecodes();
                    // Hook the system class loaders directly
                    URLClassLoaderHook.hookSystemClassLoaders();
                    ModuleLoader loader = JavaProbe.getModuleLoader();
                        tmpInstrumenter = (IInstrumenter)loader.getComponentInstanceOfType(IInstrumenter.class);
                }
                // register the preprocessor in any case
                JVMFactory.getJVM().getClassLibrary().setClassPreProcessor(this);
        }
        catch(Throwable t) {
            // After a failure here, instrumenter may stay null, which also turns off the
            // class-loading log in preProcess.
            t.printStackTrace();
        }
        instrumenter = tmpInstrumenter;
    }
    
    
    private final boolean shouldSkip(int bits) {
        return (skipBitmask & bits) != 0;
    }
    
    public byte[] preProcess(ClassLoader loader, String className, byte[] bytes) {
        try {
            // Logging dumps the class through the instrumenter, so it needs one; it runs before
            // any skip check.
            if (logClassloading && null != instrumenter) {
                System.err.println("     MERC " + System.currentTimeMillis() + "  PreProcess: "+className + " [" + bytes.length + "]");
                System.err.flush();
                instrumenter._dumpClass(className,bytes);
            }

            if(shouldSkip(ALL_PRE_PROCESS)) {
                return null;
            }
            
            if (null != loader && (loader instanceof URLClassLoader) && JavaProbe.canInstrumentClassLoader(loader)) {
                URLClassLoaderHook.hookURLClassLoader((URLClassLoader) loader);
            }

            // Don't instrument the bootstrap loader or plain URLClassLoader instances
            if(loader == null || loader.getClass() == URLClassLoader.class )
                return null;
            
            if(shouldSkip(CLASS_NAME_REPLACE)) {
                return null;
            }
            
            // Convert class name to dot notation and pass on to instrumentation
            if (null != className) {
                className = className.replace('/', '.');
            }
            if(shouldSkip(PROXY_INSTRUMENT)) {
                return null;
            }
            // The seven-argument instrument calls handleInstrumentationRequest directly, so the
            // JVM-callback check in handleClassLoaderRequest is not applied; a null result leaves
            // the class unchanged.
            return InstrumenterProxy.instrument(className,loader,bytes,0,bytes.length,false,false);
        }
        catch (Throwable t) {
            JavaProbe.getLog("capture.proxy").severe("Error instrumenting class " + className,t);
            return null;
        }
    }


    /**
     * Reads this class's own file from system resources in 1024-byte chunks until read returns 0
     * or less, then instruments it with a null loader. Any exception, including a missing
     * resource, is printed and ends the method before instrumentation.
     */
    private void sendDummyBytecodes() {
        String name = "com.melsaro.opal.capture.proxy.JRockitManagement";
        InputStream in = ClassLoader.getSystemResourceAsStream(
                name.replace('.','/') + ".class");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            while (true) {
                byte[] buf = new byte[ 1024 ];
                int l = in.read(buf);
                if (l <= 0) break;
                out.write(buf, 0, l);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        byte[] data = out.toByteArray();
        InstrumenterProxy.instrument(name, null, data, 0, data.length, false, false);
    } 
}
