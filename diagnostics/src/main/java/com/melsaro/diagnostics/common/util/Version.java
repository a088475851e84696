package com.melsaro.diagnostics.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.StringTokenizer;

/**
 * The product version of this process, e.g. "9.30.123.4".  It is "Development" until it is read
 * from a version.txt file (first non-empty line) or from the manifest of a jar.
 */
public class Version {

    public static final String DEVELOPMENT = "Development";

    private static final String VERSION_FILE = "version.txt";

    private static volatile String version = DEVELOPMENT;

    private Version() {
    }

    public static String getVersion() {
        return version;
    }

    public static boolean isDevelopmentVersion() {
        return DEVELOPMENT.equals(version);
    }

    /**
     * Reads the version from the first non-empty line of a file.  A missing or empty file leaves
     * the version as it was.
     *
     * @return the version in effect afterwards.
     */
    public static String initVersionFromFile(File file) {
        if (file != null && file.canRead()) {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        line = line.trim();
                        if (line.length() > 0) {
                            version = line;
                            break;
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (IOException ioe) {
                // the version stays as it was
            }
        }
        return version;
    }

    /**
     * Takes the version of the code a class comes from: the Implementation-Version of its jar's
     * manifest, else the version.txt in the directory of its jar (or class directory) or in the
     * one above.
     */
    public static void initVersionForClass(Class c) {
        Package p = c.getPackage();
        String manifestVersion = (p == null) ? null : p.getImplementationVersion();
        if (manifestVersion != null && manifestVersion.trim().length() > 0) {
            version = manifestVersion.trim();
            return;
        }
        CodeSource cs = (c.getProtectionDomain() == null) ? null : c.getProtectionDomain().getCodeSource();
        if (cs == null || cs.getLocation() == null) {
            return;
        }
        try {
            File dir = new File(cs.getLocation().toURI()).getParentFile();
            for (int i = 0; i < 2 && dir != null; i++, dir = dir.getParentFile()) {
                File file = new File(dir, VERSION_FILE);
                if (file.exists()) {
                    initVersionFromFile(file);
                    return;
                }
            }
        } catch (URISyntaxException use) {
            // the version stays as it was
        } catch (IllegalArgumentException iae) {
            // not a file location
        }
    }

    /**
     * @return the first four numbers of a version split at '.', '-', '_' and ' ', e.g. {9, 30, 123, 0}
     *         for "9.30.123".
     */
    public static int[] getVersionNumbers(String versionString) {
        return getVersionNumbers(versionString, ".-_ ", 4);
    }

    /**
     * Splits a version at any of the delimiters and gives the leading digits of the first n parts;
     * missing parts and parts that do not start with a digit count as 0.  For example
     * "1.4.2_05" with "._" and 4 gives {1, 4, 2, 5}.
     */
    public static int[] getVersionNumbers(String versionString, String delimiters, int n) {
        int[] numbers = new int[n];
        if (versionString == null) {
            return numbers;
        }
        StringTokenizer st = new StringTokenizer(versionString, delimiters);
        for (int i = 0; i < n && st.hasMoreTokens(); i++) {
            String token = st.nextToken();
            int end = 0;
            while (end < token.length() && Character.isDigit(token.charAt(end))) {
                end++;
            }
            if (end > 0) {
                try {
                    numbers[i] = Integer.parseInt(token.substring(0, end));
                } catch (NumberFormatException nfe) {
                    // too many digits for an int: counts as 0
                }
            }
        }
        return numbers;
    }

    /**
     * @return "major.minor" of the version, e.g. "9.30" for "9.30.123.4"; the version itself when
     *         it is the development version.
     */
    public static String getMajorMinorVersion() {
        String v = version;
        if (DEVELOPMENT.equals(v)) {
            return v;
        }
        StringTokenizer st = new StringTokenizer(v, ".-_ ");
        String majorMinor = st.hasMoreTokens() ? st.nextToken() : v;
        if (st.hasMoreTokens()) {
            majorMinor += "." + st.nextToken();
        }
        return majorMinor;
    }
}
