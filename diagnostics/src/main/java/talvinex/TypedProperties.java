/*
 * Holds one static Properties table loaded from a file found on the class path, and reads typed
 * values from it. init must run before lookups can see values from the file. Until then, or if the
 * file is missing, every getter returns its default. The one-argument getters use defaults of 0,
 * false, an empty string and null.
 */
package talvinex;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.StringTokenizer;

public class TypedProperties {

  public static void init(String propsFileName, String origin) {
    
    File propsFile = 
      IOUtils.lookupFileInClasspath(propsFileName);

    if (propsFile == null) {
      System.out.println("TypedProperties: "+
			 "Didn't find "+propsFileName+
			 " in classpath. Using default values.");
      return;
    }
    
    try {
      System.out.println("Loading "+ origin + " properties."+
			 " ["+propsFile.getPath()+"]");
      // Loading adds to what the table already holds, so a second init overwrites keys with the
      // same name.
      properties.load(new FileInputStream(propsFile));
    }
    catch(Exception e) { System.out.println("TypedProperties: e ="+e);
      e.printStackTrace();
      return;
    }
  }

  //methods
  ////////////////////////////////////////////////////////////////////////
  public static int getInt(String property) {
    return getInt(property, 0);
  }
  public static int getInt(String property,
			   int defaultValue) {
    String val = properties.getProperty(property);
    if (val == null) return defaultValue;
    // A value that is not numeric throws NumberFormatException instead of giving the default.
    return (new Integer(val)).intValue();
  }

  public static boolean getBoolean(String property) {
    return getBoolean(property, false);
  }
  public static boolean getBoolean(String property,
					    boolean defaultValue) {
    String val = properties.getProperty(property);
    if (val == null) return defaultValue;
    // Only "true", in any case, gives true; a value such as "yes" gives false.
    return (new Boolean(val)).booleanValue();
  }


  public static String getString(String property) {
    return getString(property, "");
  }
  public static String getString(String property,
				 String defaultValue) {
    String val = properties.getProperty(property);
    if (val == null) return defaultValue;
    return val;
  }


  public static String[] getStringList(String property) {
    return getStringList(property, null);
  }
  public static String[] getStringList(String property, 
				       String [] defaultValue) {
    String acc = getString(property);
    // A missing property comes back as the "" default from getString, and that selects the
    // caller's default here.
    if (acc == "") return defaultValue;
    // Commas and spaces both split, so "a, b,c" gives {"a","b","c"}; a value made only of
    // separators gives zero tokens and the default.
    StringTokenizer st  = new StringTokenizer(acc, ", ");
    String[]        acc2 = new String[st.countTokens()];
    int i=0;
    while (st.hasMoreTokens()) {
      acc2[i++] = st.nextToken();      
    }
    if (i > 0) return acc2;
    else return defaultValue;
  }



  //
  //fields
  //////////////////////////////////////////////////////////////////////

  static Properties properties = new Properties();
}
