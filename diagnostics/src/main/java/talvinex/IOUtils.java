/*
 * Finds a file by trying its name under each entry of the boot, application and
 * "mercury.class.path" paths, in that order. It returns the first file that exists, or null.
 */
package talvinex;

import java.io.File;
import java.util.StringTokenizer;

/** Utility methods dealing with I/O. */
public class IOUtils {

    public static File
	lookupFileInClasspath(String fileName) 
    {
	String 
	    mClassPath = System.getProperty("mercury.class.path"),
	    cPath      = System.getProperty("java.class.path"),
	    bcPath     = System.getProperty("sun.boot.class.path");

	if (mClassPath == null) mClassPath = ""; 
	if (cPath      == null) cPath      = ""; 
	if (bcPath     == null) bcPath     = ""; 

	String
	    classpathStr = 
	    bcPath     + File.pathSeparatorChar + 
	    cPath      + File.pathSeparatorChar + 
	    mClassPath ;

	// Empty tokens from unset properties are skipped, and quotes act as separators.
	StringTokenizer st = new StringTokenizer(classpathStr, 
						 File.pathSeparatorChar + 
						 "\"" );
	File f = null;
	while (st.hasMoreTokens()) {
	    String dirname  = st.nextToken();
	    f = new File(dirname, fileName);
		
	    if (f.exists()) { return f; }
	}
	return null;
    }


}
