package com.melsaro.diagnostics.common.bootstrap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Resolves install and config locations. The config directory for the non-probe side carries the
 * server index, so with -Dserver.id=2 it is "etc2/", while the probe always uses "etc/".
 */
public abstract class InstallUtil {

    public static final String ONBOARD_FILE = "app-pulse-agent";

    public static final String CONFIG_DIR_GREEN = "etc" + ServerId.getServerIndex() + File.separator;

    public static final String CONFIG_DIR_AGENT = "etc" + File.separator;

    private static final String OVERRIDES_DIR = "overrides" + File.separator;

    /**
     * Thread local flag telling whether the current thread runs inside the probe.
     * It selects which config directory is used.
     */
    public static ThreadLocal<Boolean> isProbe = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    private static List<String> classPathSearchList = new ArrayList<String>();

    static {
        // Built once at class load. Boot entries come before the application class path, and a
        // missing property counts as empty.
        String classPath = System.getProperty("java.class.path");
        if (classPath == null) classPath = "";
        String bootClassPath = System.getProperty("sun.boot.class.path");
        if (bootClassPath == null) bootClassPath = "";
        String fullPath = bootClassPath + File.pathSeparatorChar + classPath;

        // The double quote is also a delimiter, so quoted path entries are split without their
        // quotes.
        StringTokenizer parser = new StringTokenizer(fullPath, File.pathSeparatorChar + "\"");
        while (parser.hasMoreTokens()) {
            classPathSearchList.add(parser.nextToken());
        }
    }


    public static String getConfigDirName() {
        // The flag is per thread, so two threads can resolve different config directories at the
        // same moment.
        if (isProbe.get()) {
            return CONFIG_DIR_AGENT;
        }
        else {
            return CONFIG_DIR_GREEN;
        }
    }

    /**
     * Determine the top level of the installation directory, given a
     * unique filename that must exist in it.
     *
     * @param fileName  the name of a file that should be found
     *                  in the top-level of the installation
     *                  directory
     * @return a File object describing the verified directory, or null if
     *         the directory could not be found.
     */
    public static File getInstallDir(String fileName) {
        File installDir = null;

        // The "mic.install.dir" property is honoured only outside the probe, and it is returned
        // without checking that fileName exists there.
        if (!isProbe.get()) {
            // outside the probe an explicit install dir system property wins
            if (installDir == null) {
                String installDirProperty = System.getProperty("mic.install.dir");
                if (installDirProperty != null) {
                    installDir = new File(installDirProperty);
                    return installDir;
                }
            }
        }

        // Java 9 and later have no boot class path: a missing one adds no entry.
        String classPath = System.getProperty("sun.boot.class.path", "");
        String normalPath = System.getProperty("java.class.path");
        if (normalPath != null) {
            classPath = classPath + File.pathSeparator + normalPath;
        }
        // The jar holding this class: a -javaagent start puts it on neither path above.
        java.security.CodeSource codeSource = InstallUtil.class.getProtectionDomain().getCodeSource();
        if (codeSource != null && "file".equals(codeSource.getLocation().getProtocol())) {
            classPath = classPath + File.pathSeparator + new File(java.net.URI.create(codeSource.getLocation().toString())).getPath();
        }
        // The other jars holding it: the probe's own comes after a copy on the application's class path.
        try {
            ClassLoader loader = InstallUtil.class.getClassLoader();
            java.util.Enumeration<java.net.URL> copies = loader == null ? null : loader.getResources(InstallUtil.class.getName().replace('.', '/') + ".class");
            while (copies != null && copies.hasMoreElements()) {
                String copy = copies.nextElement().toString();
                if (copy.startsWith("jar:file:") && copy.indexOf("!/") > 0) {
                    classPath = classPath + File.pathSeparator + new File(java.net.URI.create(copy.substring(4, copy.indexOf("!/")))).getPath();
                }
            }
        }
        catch (java.io.IOException ioe) {
            // the class path entries above are still searched
        }

        // The relative path of this class file, used to spot a class path entry that is a
        // directory tree holding this class.
        String thisClassPath = InstallUtil.class.getName().replace('.', File.separatorChar) + ".class";

        StringTokenizer pathTokenizer = new StringTokenizer(classPath, File.pathSeparator);
        while (pathTokenizer.hasMoreTokens()) {
            try {
                File pathElement = new File(pathTokenizer.nextToken());
                File thisClassFile = new File(pathElement, thisClassPath);

                File dir;
                if (thisClassFile.exists()) {
                    // For a directory holding the classes, the install dir is taken as two levels
                    // above that entry.
                    dir = pathElement.getParentFile().getParentFile();
                }
                else {
                    // For a jar or other entry, it tries the entry's parent first and then the
                    // grandparent when fileName is not found in the parent.
                    dir = pathElement.getParentFile();
                    if (dir != null) {
                        File file = new File(dir, fileName);
                        if (!file.exists()) {
                            dir = dir.getParentFile();
                        }
                    }
                }
                if (dir == null) {
                    // An entry without a folder would resolve fileName against the working
                    // directory and give no install dir.
                    continue;
                }
                File file = new File(dir, fileName);
                if (!file.exists()) {
                    // Entries whose candidate dir lacks fileName are skipped, and the first match
                    // on the path wins.
                    continue;
                }
                installDir = dir;
                break;
            }
            catch (RuntimeException re) {
                // A failure on one entry is reported and the search goes on with the next entry.
                System.err.println("RuntimeException searching for installDir from " + fileName);
                re.printStackTrace();
                System.err.flush();
            }
        }
        return installDir;
    }

    public static File getConfigFile(String fileName) {
        String configDirName = getConfigDirName();
        // The lookup key includes the config dir, so only an install dir that really has that
        // config file qualifies. If none is found, the parent is null and the result is relative
        // to the working directory.
        File configDir = new File(getInstallDir(configDirName + fileName), configDirName);
        return new File(configDir, fileName);
    }

    public static File getEtcOverridesFile() {
        // the overrides location is read directly from the system properties
        String etcOverridesProp = System.getProperty("overrides");
        // "overrides" names a full file path. "diag.config.override" names only a base name, which
        // is resolved under the config overrides directory with ".settings" added.
        if (etcOverridesProp != null) {
            return new File(etcOverridesProp);
        }
        else {
            etcOverridesProp = System.getProperty("diag.config.override");
            if (etcOverridesProp != null) {
                String configDirName = getConfigDirName();
                File overridesDir = new File(getInstallDir(configDirName + OVERRIDES_DIR), configDirName + OVERRIDES_DIR);
                return new File(overridesDir, etcOverridesProp + ".settings");
            }
            else {
                return null;
            }
        }
    }

    public static File getOnboardFile() {
        String onboardFileName = ONBOARD_FILE + ".properties";
        String configDirName = getConfigDirName();
        File onBoardDir = new File(getInstallDir(configDirName + onboardFileName), configDirName);
        File onboard = new File(onBoardDir, onboardFileName);
        // Returns null rather than a path when the onboarding properties file is absent.
        if (!onboard.exists()) {
            return null;
        }
        return onboard;
    }
}
