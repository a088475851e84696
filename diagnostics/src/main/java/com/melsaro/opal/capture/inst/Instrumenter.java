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
import java.util.Arrays;
import java.util.List;

/**
 * The instrumenter of the probe's {@code inst} module: weaves the method capture calls into the
 * methods the points file selects, and into the prepare and execute methods of the JDBC drivers'
 * connections and statements, which are reported in the Database/JDBC layer and whose SQL
 * is captured.
 */
public class Instrumenter implements IInstrumenter {

    /** Packages never woven: the probe itself, its bytecode library and the JDK. */
    private static final String[] EXCLUDED_PREFIXES = {
        "com.melsaro.", "org.objectweb.asm.", "java.", "javax.", "jdk.", "sun.", "com.sun."
    };

    private static final int SKIPPED_ACCESS = Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE
            | Opcodes.ACC_BRIDGE | Opcodes.ACC_SYNTHETIC;

    /** Layer of the woven JDBC methods. */
    private static final String JDBC_LAYER = "Database/JDBC";
    private static final String JDBC_CONNECTION = "java/sql/Connection";
    private static final List<String> JDBC_STATEMENTS = Arrays.asList(
            "java/sql/Statement", "java/sql/PreparedStatement", "java/sql/CallableStatement");
    private static final List<String> JDBC_PREPARE_METHODS = Arrays.asList("prepareStatement", "prepareCall");
    private static final List<String> JDBC_EXECUTE_METHODS = Arrays.asList(
            "execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "executeBatch", "executeLargeBatch");
    private static final String SQL_FIRST = "(Ljava/lang/String;";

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
            if (name != null && isExcluded(name)) {
                return null;
            }
            ClassReader reader = new ClassReader(source, off, len);
            if (name == null) {
                name = reader.getClassName().replace('/', '.');
                if (isExcluded(name)) {
                    return null;
                }
            }
            if ((reader.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
                return null;
            }
            String jdbcType = getJdbcType(reader, cl);
            if ((jdbcType == null && !points.selectsClass(name)) || isProbeLibraryClass(name, cl)) {
                return null;
            }
            ClassWriter writer = new LoaderClassWriter(reader, cl);
            WeavingClassVisitor weaver = new WeavingClassVisitor(writer, name, jdbcType);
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

    private static boolean isExcluded(String name) {
        for (int i = 0; i < EXCLUDED_PREFIXES.length; i++) {
            if (name.startsWith(EXCLUDED_PREFIXES[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@link #JDBC_CONNECTION} or java/sql/Statement when the class implements that JDBC
     * interface, otherwise null. Its supertypes are read from the class files the loader serves;
     * those of the excluded packages are not read.
     */
    private static String getJdbcType(ClassReader reader, ClassLoader cl) {
        List<ClassReader> types = new ArrayList<ClassReader>();
        types.add(reader);
        for (int i = 0; i < types.size(); i++) {
            List<String> supers = new ArrayList<String>(Arrays.asList(types.get(i).getInterfaces()));
            if (types.get(i).getSuperName() != null) {
                supers.add(types.get(i).getSuperName());
            }
            for (String type : supers) {
                if (type.equals(JDBC_CONNECTION)) {
                    return JDBC_CONNECTION;
                }
                if (JDBC_STATEMENTS.contains(type)) {
                    return JDBC_STATEMENTS.get(0);
                }
                ClassReader superReader = isExcluded(type.replace('/', '.')) ? null : LoaderClassWriter.read(type, cl);
                if (superReader != null) {
                    types.add(superReader);
                }
            }
        }
        return null;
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
        /** The JDBC interface the class implements, or null. */
        private final String jdbcType;
        int wovenMethods;

        WeavingClassVisitor(ClassVisitor cv, String className, String jdbcType) {
            super(Opcodes.ASM9, cv);
            this.className = className;
            this.jdbcType = jdbcType;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
            if ((access & SKIPPED_ACCESS) != 0 || name.startsWith("<")) {
                return mv;
            }
            boolean jdbcMethod = isJdbcMethod(access, name, descriptor);
            String layer = jdbcMethod ? JDBC_LAYER : points.getLayer(className, name);
            if (layer == null) {
                return mv;
            }
            boolean sqlExecution = jdbcMethod && !jdbcType.equals(JDBC_CONNECTION);
            CaptureLocation location = CaptureLocation.register(className, name, descriptor, layer, sqlExecution);
            wovenMethods++;
            int sqlWeaving = 0;
            if (jdbcMethod) {
                sqlWeaving = !sqlExecution ? CaptureMethodAdapter.PREPARES_SQL
                        : descriptor.startsWith(SQL_FIRST) ? CaptureMethodAdapter.SQL_ARGUMENT : 0;
            }
            return new CaptureMethodAdapter(mv, access, name, descriptor, location.id, sqlWeaving);
        }

        /**
         * True for the public prepare methods of a JDBC connection that take the SQL first and
         * return the statement, and for the public execute methods of a JDBC statement.
         */
        private boolean isJdbcMethod(int access, String name, String descriptor) {
            if (jdbcType == null || (access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC)) != Opcodes.ACC_PUBLIC) {
                return false;
            }
            if (jdbcType.equals(JDBC_CONNECTION)) {
                return JDBC_PREPARE_METHODS.contains(name) && descriptor.startsWith(SQL_FIRST) && descriptor.endsWith(";");
            }
            return JDBC_EXECUTE_METHODS.contains(name);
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
                ClassReader reader = read(current, loader);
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

        static ClassReader read(String type, ClassLoader loader) {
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
