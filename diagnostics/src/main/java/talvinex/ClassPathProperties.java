/*
 * Searches the class path for a named properties file and loads the first match into this
 * Properties object. The entries of "java.class.path" and then "mercury.class.path" are tried in
 * order. A directory entry is checked for the file directly inside it, and any other entry is read
 * as a zip archive and scanned for an entry with that name. A successful helper records the folder
 * that holds the match, which getPropsHomeDir then returns. load returns a description of where
 * the file was found, or null.
 */
package talvinex;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ClassPathProperties extends Properties {

    /** Search through the classpath for the desired properties file.
	When it finds it, load up the properties in the standard
	Properties load() method. */
    public String load(String propsFileName) {
	String fs = System.getProperty("path.separator");
	if (fs == null) {
	    String os = System.getProperty("os.name");
	    if ((os != null) && (os.startsWith("Windows")))
		fs = ";";
	    else
		fs = ":";

	}

	String mClassPath;

	mClassPath = System.getProperty("mercury.class.path");
	String cPath = System.getProperty("java.class.path");

	// With neither property set there is nothing to search, so the method returns null at once.
	if ((mClassPath == null) && (cPath == null)) return null;

	cPath = ((cPath == null) ? "" : cPath) + File.pathSeparatorChar + 
	    ((mClassPath == null) ? "" : mClassPath);

	String homedir = null;
	// Quotes count as separators, and StringTokenizer skips empty tokens, so an unset property
	// leaves no blank entry; for example "a.jar" joined with an empty value yields the single
	// token "a.jar".
	StringTokenizer st = new StringTokenizer(cPath, fs + "\"");
	while (st.hasMoreTokens()) {
	    String entry = st.nextToken();
	    if (new File(entry).isDirectory())
		homedir = loadFromDir(entry, propsFileName);
	    else 
		homedir = loadFromZip(entry, propsFileName);
	    // The first entry that yields a file wins, and later entries are never opened.
	    if (homedir != null) break;
	}
	return homedir;
    }
    
    private String loadFromDir(String homedir, String propsFileName) {
	String hd = null;
	// the returned path includes the props file name, so it tells
	// which props file was loaded
	File propsFile = new File(homedir, propsFileName);
	if (propsFile.exists()) {
	    try { load(new FileInputStream(propsFile)); } 
	    catch (Exception e) { propsFile = null; }
	    hd = homedir+File.separator+propsFileName;
	    propsHomeDir = homedir;
	}
	return hd;
    }

    private String loadFromZip(String zipFileName, 
			       String propsFileName) {
	String hd = null;
	File propsFile = null;
	try {
	    ZipEntry en;
	    ZipInputStream zis = 
		new ZipInputStream(new FileInputStream(zipFileName));

	    // Only the last name part of each entry is compared, so a match can sit in any folder; if
	    // the archive runs out of entries, getNextEntry returns null, the exception is caught, and
	    // the result is null.
	    do {
		en = zis.getNextEntry();
		propsFile = new File(en.getName()); 
	    } while (!propsFile.getName().equals(propsFileName));
	    load(zis);
	    // For example, archive "lib/x.jar" holding "conf/app.props" gives
	    // "lib/x.jar(conf/app.props)".
	    hd = zipFileName+"("+propsFile.getPath()+")";
	    propsHomeDir = ( new File(zipFileName) ).getParent();
	} 
	catch (Exception e) { propsFile = null; }	
	return hd;
    }


    public String getPropsHomeDir() {
	return propsHomeDir;
    }

    private String propsHomeDir = null;
}
