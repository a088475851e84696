/*
 * Static front over one shared ProfileReader. readINI finds an INI file with
 * IOUtils.lookupFileInClasspath and parses it into that reader, and the getters pass lookups to it
 * with defaults chosen by the caller. Before readINI has loaded anything, the reader holds no
 * sections, so these getters return their defaults. Each later read adds sections to the same
 * reader or replaces sections with the same name.
 */
package talvinex;

import java.io.File;

/** INI properties for windows 
 */

public class INIProperties {

    /** Read properties from file in java classpath
     */
    public static void readINI(String propsFileName,
			       String origin) {

	File propsFile =
	    IOUtils.lookupFileInClasspath(propsFileName);
	
	// A missing file is not an error: the method only logs and keeps whatever the reader already
	// holds.
	if (propsFile == null) {
	    System.out.println("INIProperties: "+
			       "Didn't find "+propsFileName+
			       " in classpath. Using default values.");
	    return;
	}

	try {
	    System.out.println("Loading "+ origin + " properties. ["+
			       propsFile.getPath()+"]");

	    // readFile catches and prints its own parse errors, so they do not reach the catch below.
	    pr.readFile(propsFile.getPath());
	} catch(Exception e) { 
	    System.out.println("INIProperties: e ="+e);
	    e.printStackTrace();
	    return;
	}
    }
    
    public static boolean getBoolean(String sectionName, String key,
				     boolean defaultValue) {
	return pr.getProfileBoolean(sectionName, key,defaultValue);
    }
    
    public static int getInt(String sectionName, String key,
				     int defaultValue) {
	return pr.getProfileInt(sectionName, key, defaultValue);
    }

    public static String getString(String sectionName, String key,
				   String defaultValue) {
	return pr.getProfileString(sectionName, key, defaultValue);
    }

    public static String[] getStringList(String sectionName, String key,
					 String[] defaultValue) {
	return pr.getProfileStringList(sectionName, key, defaultValue);
    }

    public static String[] getSectionNames() {
	return pr.getSectionNames();
    }

    public static String[] getSectionKeys(String section) {
	return pr.getSectionKeys(section);
    }

    //private fields
    ////////////////////////////////////////////////////////////////////
    private static ProfileReader pr = new ProfileReader();

}
