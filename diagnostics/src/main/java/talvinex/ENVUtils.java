package talvinex;

/** Utility methods dealing with system properties and environment
    variables . 
    <p>
    These methods are not thread safe. */
public  class ENVUtils {

    // Detects the running JDK version from "java.version"; the result
    // is cached after the first call.
    public static int getJDKVersion() {
	// Cached after the first detection; the static state is unsynchronised, as the class comment
	// warns.
	if (jdk_version != -1) return jdk_version;

	String version = System.getProperty("java.version");
	// Only 1.1 to 1.4 version strings are recognised; any other value, newer releases included,
	// falls to the JDK12 default below.
	if (version.startsWith("1.1."))
	    jdk_version = JDK11;
	else if (version.startsWith("1.2."))
	    jdk_version = JDK12;
	else if (version.startsWith("1.3."))
	    jdk_version = JDK13;
	else if (version.startsWith("1.4."))
	    jdk_version = JDK14;
	else {
	    // A message is printed only on the first call, because later calls return the cached
	    // value.
	    System.out.println("getJDKVersion: "+
			       "Unknown JDK version: "+version+
			       "(setting default JDK12).");
	    jdk_version = JDK12;
	}
	return jdk_version;
    }

    public static int JDK11 = 0;
    public static int JDK12 = 1;
    public static int JDK13 = 2;
    public static int JDK14 = 3;
    private static int jdk_version = -1;
}
