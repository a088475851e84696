package com.melsaro.opal.capture.inst;

import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.util.DiagProperties;
import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.proxy.IInstrumenter;
import com.melsaro.opal.capture.proxy.IReInstrumentControl;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The instrumenter of the probe's {@code inst} module: weaves the method capture calls into the
 * methods the points file selects.
 */
public class Instrumenter implements IInstrumenter {

    /** Packages never woven: the probe itself, its bytecode library and the JDK. */
    private static final String[] EXCLUDED_PREFIXES = {
        "com.melsaro.", "org.objectweb.asm.", "java.", "javax.", "jdk.", "sun.", "com.sun."
    };

    private static final int SKIPPED_ACCESS = Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE
            | Opcodes.ACC_BRIDGE | Opcodes.ACC_SYNTHETIC;

    private final PointsConfiguration points;
    /** The probe's own jars (lib/ of its install dir, as a URI), whose classes are never woven. */
    private String probeLibrary;
    private final File dumpDir;
    private IReInstrumentControl reInstrumentControl;
    private final List<ClassLoader> classLoaders = new ArrayList<ClassLoader>();
    /** Set while this thread weaves, so classes loaded meanwhile are left alone. */
    private final ThreadLocal<Boolean> weaving = new ThreadLocal<Boolean>();

    public Instrumenter(DiagProperties properties, ModuleLoader loader) {
        this(new PointsConfiguration(loader.getConfigFile(properties.getProperty("points.file", "auto_detect.points"))),
                properties.getProperty("dump.dir", null));
        this.probeLibrary = "jar:" + new File(loader.getInstallDir(), "lib").getAbsoluteFile().toURI();
    }

    public Instrumenter(PointsConfiguration points, String dumpDir) {
        this.points = points;
        this.dumpDir = (dumpDir == null || dumpDir.length() == 0) ? null : new File(dumpDir);
    }

    public byte[] instrument(String className, ClassLoader cl, byte[] source, int off, int len,
                             boolean instrumentable, boolean startupBCI) {
        if (source == null || Boolean.TRUE.equals(weaving.get())) {
            return null;
        }
        weaving.set(Boolean.TRUE);
        try {
            String name = (className != null) ? className.replace('/', '.') : null;
            if (name != null && !isCandidate(name, cl)) {
                return null;
            }
            ClassReader reader = new ClassReader(source, off, len);
            if (name == null) {
                name = reader.getClassName().replace('/', '.');
                if (!isCandidate(name, cl)) {
                    return null;
                }
            }
            if ((reader.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
                return null;
            }
            ClassWriter writer = new LoaderClassWriter(reader, cl);
            WeavingClassVisitor weaver = new WeavingClassVisitor(writer, name);
            reader.accept(weaver, ClassReader.SKIP_FRAMES);
            if (weaver.wovenMethods == 0) {
                return null;
            }
            byte[] result = writer.toByteArray();
            rememberLoader(cl);
            getLog().info("Instrumented " + weaver.wovenMethods + " method(s) of " + name);
            if (dumpDir != null) {
                _dumpClass(name, result);
            }
            return result;
        } catch (RuntimeException e) {
            getLog().warning("Unable to instrument " + className, e);
            return null;
        } finally {
            weaving.set(Boolean.FALSE);
        }
    }

    private boolean isCandidate(String name, ClassLoader cl) {
        for (int i = 0; i < EXCLUDED_PREFIXES.length; i++) {
            if (name.startsWith(EXCLUDED_PREFIXES[i])) {
                return false;
            }
        }
        return points.selectsClass(name) && !isProbeLibraryClass(name, cl);
    }

    /**
     * True when the loader finds the class in one of the probe's own jars (the libraries the probe
     * runs on, which weaving would make call back into the probe).
     */
    private boolean isProbeLibraryClass(String name, ClassLoader cl) {
        URL url = (probeLibrary != null && cl != null) ? cl.getResource(name.replace('.', '/') + ".class") : null;
        return url != null && url.toString().startsWith(probeLibrary);
    }

    private synchronized void rememberLoader(ClassLoader cl) {
        if (cl != null && !classLoaders.contains(cl)) {
            classLoaders.add(cl);
        }
    }

    public void preProcess(ClassLoader cl, byte[] source, int off, int len) {
        // nothing is gathered ahead of instrumentation
    }

    public byte[] findGeneratedClass(String className, ClassLoader cl) {
        // no classes are generated
        return null;
    }

    public synchronized ClassLoader[] getClassLoaderSet() {
        return classLoaders.toArray(new ClassLoader[classLoaders.size()]);
    }

    public void setReinstrumentControl(IReInstrumentControl reInstrumentControl) {
        this.reInstrumentControl = reInstrumentControl;
    }

    public IReInstrumentControl getReInstrumentControl() {
        return reInstrumentControl;
    }

    public void _dumpClass(String className, byte[] classFile) {
        File file = new File(dumpDir, className.replace('.', File.separatorChar) + ".class");
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(classFile);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            getLog().warning("Unable to dump " + className + " to " + file, e);
        }
    }

    private static Logger getLog() {
        return JavaProbe.getLog(ILoggerDefines.CAPTURE_INST_CAT);
    }

    /**
     * Weaves every method of the class that a point selects.
     */
    private class WeavingClassVisitor extends ClassVisitor {
        private final String className;
        int wovenMethods;

        WeavingClassVisitor(ClassVisitor cv, String className) {
            super(Opcodes.ASM9, cv);
            this.className = className;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
            if ((access & SKIPPED_ACCESS) != 0 || name.startsWith("<")) {
                return mv;
            }
            String layer = points.getLayer(className, name);
            if (layer == null) {
                return mv;
            }
            CaptureLocation location = CaptureLocation.register(className, name, descriptor, layer);
            wovenMethods++;
            return new CaptureMethodAdapter(mv, access, name, descriptor, location.id);
        }
    }

    /**
     * Computes frames from the class files the loader serves, without loading any class.
     */
    private static class LoaderClassWriter extends ClassWriter {
        private final ClassLoader loader;

        LoaderClassWriter(ClassReader reader, ClassLoader loader) {
            super(reader, ClassWriter.COMPUTE_FRAMES);
            this.loader = loader;
        }

        @Override
        protected String getCommonSuperClass(String type1, String type2) {
            List<String> supers1 = superClasses(type1);
            if (supers1 == null) {
                return "java/lang/Object";
            }
            List<String> supers2 = superClasses(type2);
            if (supers2 == null) {
                return "java/lang/Object";
            }
            if (supers2.contains(type1)) {
                return type1;
            }
            if (supers1.contains(type2)) {
                return type2;
            }
            for (String s : supers1) {
                if (supers2.contains(s)) {
                    return s;
                }
            }
            return "java/lang/Object";
        }

        /** The type and its superclasses, nearest first; null when a class file is not found. */
        private List<String> superClasses(String type) {
            List<String> result = new ArrayList<String>();
            String current = type;
            while (current != null) {
                result.add(current);
                if (current.equals("java/lang/Object")) {
                    break;
                }
                ClassReader reader = read(current);
                if (reader == null) {
                    return null;
                }
                if ((reader.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
                    result.add("java/lang/Object");
                    break;
                }
                current = reader.getSuperName();
            }
            return result;
        }

        private ClassReader read(String type) {
            String resource = type + ".class";
            try {
                InputStream in = (loader != null) ? loader.getResourceAsStream(resource)
                        : ClassLoader.getSystemResourceAsStream(resource);
                if (in == null) {
                    return null;
                }
                try {
                    return new ClassReader(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                return null;
            }
        }
    }
}
