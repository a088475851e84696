/*
 * Builds a description of an operating system and JVM from a Properties snapshot. The constructor
 * derives an "arch-os" tag, the name of the library-path environment variable, and vendor and
 * version flags. The feature predicates then combine these flags with plain String comparisons of
 * version strings. SELF describes the running JVM through ThisPlatform, which supplies the lib/bin
 * relative paths; the base class's 32/64-bit name methods always throw.
 */
package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.DefaultLogFactory;

import java.io.File;
import java.util.Locale;
import java.util.Properties;

/**
 * Describes the operating system and JVM a process runs on, and which
 * features are considered safe to use there.
 */
public class Platform
{
    /**
     * Architecture and OS joined by a dash: os.arch "amd64" with os.name "Windows 10" gives
     * "x86-windows". When both properties are absent, the result is "unknown-unknown".
     */
    public final String OS_NAME;

    public Platform(Properties properties)
    {
        // Must be assigned first, because lowerFirstWordOfProperty and nonNullProperty both read
        // this field.
        this.properties = properties;
        String arch = convertArch(lowerFirstWordOfProperty("os.arch"));
        String os = convertOS(lowerFirstWordOfProperty("os.name"));
        OS_NAME = arch + "-" + os;

        // Determine name of environment variable where library search path is
        // specified
        if (isWindows())
        {
            // Every branch assigns LIBRARY_PATH_ENV exactly once, as its final declaration
            // requires.
            LIBRARY_PATH_ENV = "PATH";
        }
        else if (OS_NAME.endsWith("linux") || OS_NAME.endsWith("sunos"))
        {
            LIBRARY_PATH_ENV = "LD_LIBRARY_PATH";
        }
        else if (OS_NAME.endsWith("hp-ux"))
        {
            // On HP-UX the choice depends on the converted arch: "ia64" gets LD_LIBRARY_PATH, and
            // any other arch gets SHLIB_PATH.
            if ("ia64".equals(arch))
            {
                LIBRARY_PATH_ENV = "LD_LIBRARY_PATH";
            }
            else
            {
                LIBRARY_PATH_ENV = "SHLIB_PATH";
            }
        }
        else if (OS_NAME.endsWith("aix"))
        {
            LIBRARY_PATH_ENV = "LIBPATH";
        }
        else
        {
            // The fallback is descriptive text containing spaces and a parenthetical rather than a
            // single variable name.
            LIBRARY_PATH_ENV = "LD_LIBRARY_PATH (or equivalent)";
        }

        // Missing properties become "", so the compareTo and indexOf calls below never see null.
        // An empty version sorts below "1.5", which leaves all isJava flags false.
        javaVersion = nonNullProperty("java.version");
        javaVmName = nonNullProperty("java.vm.name");
        javaVmVersion = nonNullProperty("java.vm.version");
        javaRuntimeVersion = nonNullProperty("java.runtime.version");

        // These are lexicographic String comparisons. "1.8.0_292" >= "1.5" is true. "1.5.0_22" >=
        // "1.6" is false. "11.0.2" >= "1.5" is true because '1' sorts after '.'.
        isJava5orLater = javaVersion.compareTo("1.5") >= 0;
        isJava6orLater = javaVersion.compareTo("1.6") >= 0;
        isJava7orLater = javaVersion.compareTo("1.7") >= 0;
        // Substring tests on java.vm.name; for example, "Java HotSpot(TM) 64-Bit Server VM" sets
        // only isHotSpot.
        isJRockit = javaVmName.indexOf("JRockit") >= 0;
        isHotSpot = javaVmName.indexOf("HotSpot") >= 0;
        isJ9 = javaVmName.indexOf("IBM J9") >= 0;
    }

    /**
     * Main written for self-test
     */
    public static void main(String[] args)
    {
        // Self-test output that reflects the JVM running main, through SELF.
        System.out.println("OS_NAME:                   " + SELF.OS_NAME);
        System.out.println("LIBRARY_PATH_ENV:          " + SELF.LIBRARY_PATH_ENV);
        System.out.println("heap breakdown             " + SELF.supportsHeapBreakdown());
        System.out.println("heap walker                " + SELF.supportsHeapWalker());
        System.out.println("safe stack trace sampling  " + SELF.isSafeForStackTraceSampling());
        System.out.println("class redefinition         " + SELF.supportsClassRedefinition());
    }

    public boolean supportsHeapBreakdown()
    {
        // On Java 6 or later this returns false before any vendor check, so the JRockit version
        // test only applies before Java 6. For example, "R27.6" >= "R26.3" is true.
        if (isJava6orLater)
        {
            return false;
        }

        if (isJRockit)
        {
            // needs R26.3 or later
            return javaVmVersion.compareTo("R26.3") >= 0;
        }

        return true;
    }

    public boolean supportsHeapWalker()
    {
        // Java 6 or later is always supported. On Java 5 only JRockit below R26.3 is refused.
        // Anything earlier is refused.
        if (isJava6orLater)
        {
            return true;
        }

        if (isJava5orLater)
        {
            if (isJRockit)
            {
                // needs R26.3 or later
                return javaVmVersion.compareTo("R26.3") >= 0;
            }
            if (isJ9)
            {
                return true;
            }
            return true;
        }

        return false;
    }

    public boolean supportsStackTraceSampling()
    {
        if (isJava5orLater)
        {
            return true;
        }
        return false;
    }

    public boolean supportsClassRedefinition()
    {
        if (isJava5orLater)
        {
            return true;
        }

        return false;
    }

    /**
     * Returns true if the JVM is Java 5 or later.
     */
    public boolean supportsJava5API()
    {
        return isJava5orLater;
    }

    /**
     * Returns true only on platforms known to work, do not use otherwise.
     *
     * So far, only some versions of JRockit don't work.
     */
    public boolean isSafeForCpuTimeCollection()
    {
        // Non-JRockit Java 5+ VMs pass. JRockit needs a version string of at least "R28.2.5", and
        // pre-Java-5 VMs fail.
        if (isJava5orLater)
        {

            if (isJRockit)
            {
                // needs R28.2.5 or later
                return javaVmVersion.compareTo("R28.2.5") >= 0;
            }

            return true;
        }

        return false;
    }

    /**
     * Returns true only on platforms known to be safe for stack trace sampling.
     */
    public boolean isSafeForStackTraceSampling()
    {
        // On Java 6+ only "pa_risc-hp-ux" gets a version check; every other Java 6+ VM falls
        // through to supportsStackTraceSampling, which returns true. Java 5 VMs not matched by any
        // vendor branch also fall through and get true. Pre-Java-5 VMs get false.
        if (isJava6orLater)
        {
            if (OS_NAME.equals("pa_risc-hp-ux"))
                return javaVersion.compareTo("1.6.0.03") >= 0;
        }
        else if (isJava5orLater)
        {
            if (isJRockit)
            {
                return javaVmVersion.compareTo("R27.4") >= 0;
            }
            else if (isHPUX())
            {
                return javaVersion.compareTo("1.5.0.04") >= 0;
            }
            else if (isHotSpot)
            {
                return javaVersion.compareTo("1.5.0_04") >= 0;
            }
            else if (isJ9 && !isJava6orLater)
            {
                // IBM J9 on Java 5 needs a service release of 5 or more, parsed from
                // java.runtime.version.
                int serviceLevel = ibmJ9ServiceLevel();
                return serviceLevel >= 5;
            }
        }

        return supportsStackTraceSampling();
    }

    /**
     * Returns true only on HotSpot versions known to be safe for garbage
     * collection monitoring.
     */
    public boolean isSafeForGcMonitoring()
    {
        // Only HotSpot on Java 6 or later can pass; every other VM gets false. For example,
        // "1.6.0_45" >= "1.6.0_32" holds because '4' > '3'. "1.8.0_x" satisfies the Java 7 test
        // because '8' > '7'.
        if (isHotSpot)
        {
            // HP-UX versions use '.' where other platforms use '_'
            if (isHPUX())
            {
                if (isJava7orLater)
                    return javaVersion.compareTo("1.7.0.02") >= 0;
                if (isJava6orLater)
                    return javaVersion.compareTo("1.6.0.14") >= 0;
            }
            else
            {
                if (isJava7orLater)
                    return javaVersion.compareTo("1.7.0_04") >= 0;
                if (isJava6orLater)
                    return javaVersion.compareTo("1.6.0_32") >= 0;
            }
        }
        return false;
    }

    public boolean isSafeForSocketBinding()
    {
        return false;
    }

    /**
     * Returns true for IBM J9 on Java 5.
     */
    public boolean hasPerformancePenaltyWithJavaagent()
    {
        return isJ9 && isJava5orLater && !isJava6orLater;
    }

    public boolean isWindows()
    {
        // Substring tests on OS_NAME, so the architecture prefix does not matter: "x86-windows"
        // and "ia64-windows" both match.
        return OS_NAME.indexOf("windows") > -1;
    }

    public boolean isLinux()
    {
        return OS_NAME.indexOf("linux") > -1;
    }

    public boolean isSolaris()
    {
        return OS_NAME.indexOf("sunos") > -1;
    }

    public boolean isAIX()
    {
        return OS_NAME.indexOf("aix") > -1;
    }

    public boolean isHPUX()
    {
        return OS_NAME.indexOf("hp-ux") > -1;
    }

    public boolean isZOS()
    {
        return OS_NAME.indexOf("zos") > -1;
    }

    /**
     * Parses the service release number following "(SR" in the runtime version; 0 if absent.
     */
    private int ibmJ9ServiceLevel()
    {
        int level = 0;
        String version = javaRuntimeVersion;
        // Example: a runtime version containing "(SR12 FP1)" finds "(SR", skips its three
        // characters, scans the digits "12" up to the space, and returns 12.
        int ix = version.indexOf("(SR");
        if (ix >= 0)
        {
            ix += 3;
            int jx;
            for (jx = ix; jx < version.length(); jx++)
            {
                if (!Character.isDigit(version.charAt(jx)))
                    break;
            }
            // jx > ix guarantees at least one digit. The catch still handles digit runs too long
            // to fit in an int, which leave the level at 0.
            if (jx > ix)
            {
                try
                {
                    level = Integer.parseInt(version.substring(ix, jx));
                }
                catch (NumberFormatException nfe)
                {
                    // level stays 0
                }
            }
        }

        return level;
    }

    /**
     * @param executable  name without extension, like "bciload", which becomes "bciload.exe" on windows.
     */
    public String getDefaultExecutableFilename(String executable)
    {
        if (isWindows())
            return executable + ".exe";
        return executable;
    }

    /**
     * z/OS gets the same "not-supported" answer as an unrecognised OS.
     */
    public String getNannyOSDirName()
    {
        if (isWindows())
        {
            return "windows";
        }
        if (isLinux())
        {
            return "linux";
        }
        if (isSolaris())
        {
            return "solaris";
        }
        if (isHPUX())
        {
            return "hpux";
        }
        if (isAIX())
        {
            return "aix";
        }
        if (isZOS())
        {
            return "not-supported";
        }
        return "not-supported";
    }

    public String getLibraryName(String baseName)
    {
        // A 64-bit process on AIX still takes the 32-bit naming. The base-class variants throw, so
        // only ThisPlatform yields a name.
        return (this.is64BitProcess() && !isAIX()) ? getLibraryName64(baseName) : getLibraryName32(baseName);
    }

    public String getLibraryName32(String baseName)
    {
        throw new RuntimeException("cannot determine library name");
    }

    public String getLibraryName64(String baseName)
    {
        throw new RuntimeException("cannot determine library name");
    }

    public String getExecutableName(String name)
    {
        return (this.is64BitProcess() && !isAIX()) ? getExecutableName64(name) : getExecutableName32(name);
    }

    public String getExecutableName32(String name)
    {
        throw new RuntimeException("cannot determine executable name");
    }

    public String getExecutableName64(String name)
    {
        throw new RuntimeException("cannot determine executable name");
    }

    public boolean is64BitProcess()
    {

        // The data-model property is tried first, then the IBM bitmode property. Only the exact
        // value "64" counts as 64-bit. If neither is present, every call logs a warning again and
        // returns false.
        String bitmode = property("sun.arch.data.model");
        if (bitmode != null)
            return bitmode.equals("64");

        bitmode = property("com.ibm.vm.bitmode");
        if (bitmode != null)
            return bitmode.equals("64");

        new DefaultLogFactory().getLog(Platform.class).warning("Cannot determine if the Java process is 32-bit or 64-bit.");
        return false; // warn and assume 32-bit
    }

    private String property(String propName)
    {
        return properties.getProperty(propName);
    }

    protected String nonNullProperty(String propName)
    {
        String result = property(propName);
        return (result == null) ? "" : result;
    }

    private String convertArch(String arch)
    {
        // Examples: "i686" and "amd64" both become "x86", so bitness is not part of the tag and
        // comes from is64BitProcess and the "64" suffix instead. "sparcv9" becomes "sparc", and
        // "s390x" becomes "390".
        if ((arch.startsWith("i") && arch.endsWith("86")) || (arch.startsWith("amd")))
            return "x86";
        if (arch.startsWith("pa_risc"))
            return "pa_risc";
        if (arch.startsWith("ia64"))
            return "ia64";
        if (arch.startsWith("spar"))
            return "sparc"; // sparc32, sparcv9, sparc64
        if (arch.startsWith("ppc"))
            return "ppc"; // ppc64
        if (arch.indexOf("390") >= 0)
            return "390"; //  s390, s390x
        return arch;
    }

    private String convertOS(String os)
    {
        // Compares against the whole lowercased first word, so "z/OS" becomes "zos". "Solaris" is
        // mapped to "sunos", which the endsWith and indexOf tests elsewhere rely on.
        if (os.equals("z/os"))
            return "zos";
        if (os.equals("solaris"))
            return "sunos"; //  solaris 5.x is sunos version 5.x
        return os;
    }

    /**
     * Keeps only the text before the first space and lowercases it with Locale.US so the result
     * does not depend on the default locale. For example, "Windows 10" gives "windows", and "Mac
     * OS X" gives "mac".
     */
    private String lowerFirstWordOfProperty(String prop)
    {
        String from = properties.getProperty(prop);
        if (from == null)
        {
            return "unknown";
        }

        int space = from.indexOf(' ');
        if (space != -1)
        {
            from = from.substring(0, space);
        }
        return from.toLowerCase(Locale.US);
    }

    // the current JVM running this code
    public final static Platform SELF = new ThisPlatform();

    protected final Properties properties;
    protected String javaVersion;
    protected String javaVmName;
    protected String javaVmVersion;
    protected String javaRuntimeVersion;
    protected boolean isJava5orLater;
    protected boolean isJava6orLater;
    protected boolean isJava7orLater;
    protected boolean isJRockit;
    protected boolean isHotSpot;
    protected boolean isJ9;

    public final String LIBRARY_PATH_ENV;

    /**
     * Platform of the running JVM, resolving libraries under "lib" and executables under "bin".
     */
    private static class ThisPlatform extends Platform
    {
        public ThisPlatform()
        {
            // The flags and OS_NAME are computed once here. is64BitProcess reads the properties
            // object again on each call.
            super(System.getProperties());
        }

        @Override
        public String getLibraryName32(String baseName)
        {
            // Example: OS_NAME "x86-linux" with baseName "foo" on Linux gives
            // "lib/x86-linux/libfoo.so". The 64-bit variant gives "lib/x86-linux64/libfoo.so".
            return "lib" + File.separator + OS_NAME + File.separator + System.mapLibraryName(baseName);
        }

        @Override
        public String getLibraryName64(String baseName)
        {
            return "lib" + File.separator + OS_NAME + "64" + File.separator + System.mapLibraryName(baseName);
        }

        @Override
        public String getExecutableName32(String name)
        {
            // No extension is added here; getDefaultExecutableFilename is the method that appends
            // ".exe" on Windows.
            return "bin" + File.separator + OS_NAME + File.separator + name;
        }

        @Override
        public String getExecutableName64(String name)
        {
            return "bin" + File.separator + OS_NAME + "64" + File.separator + name;
        }
    }
}
