package talvinex;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/** ProfileReader:
    Windows .ini properties file parsing.

    In the following, comments and explanation reflect windows terminology
    although the [section] / {'=' name-value pairs} are independent of OS.
    <p>

    An .ini file consists of 'sections'. A section begins with a line
    consisting of the section name enclosed in brackets, ex.
    <br>
    [Header]
    <br>
    and continues until the next [] delimited section name is
    found or EOF is reached.
    Within a section are name/value pairs in the form of
    <br>
    entryname=entryvalue
    <br>
    The class user may wish to retrieve all entry names and values
    within a section (useful for endlessly grown lists) or retreive
    specific entry names cast in the most appropriate formats. The
    second is the more common windows paradigm. Also comments are
    preceded by a semicolon and may only be found at the start of a
    line within the section.
    <pre>
    ; inifile.ini
    ;
    ; Other comment lines can follow.

    [Section1]
    Key1=Value
    Key2=1

    [Section2]
    Key1=0
    Key2=0
    </pre>
    Example code reading .ini files under windows:
    <pre>
      double  samplingFreq;

      ProfileReader readFile = new ProfileReader( "someinifile.ini" );
      samplingFreq = readFile.getProfileInt( "section", "samplingfreq", 22050 );
    </pre>
    OR
    <pre>
    double  samplingFreq;
    samplingFreq = (new ProfileReader( "someinifile.ini" ))
                  .getProfileInt( "section", "samplingfreq", 22050 );
    </pre>
*/
public class ProfileReader {
 
    /** Constructor:
	Create an empty reader but don't read 
	the .ini file. */
    public ProfileReader() {
    }

    /** Constructor:
	Just pass it the name of the file do it all at once. */
    public ProfileReader(String iniFileName) {
	// Errors while reading are printed, not thrown, so a bad file yields a reader with fewer or no
	// sections.
	readFile(iniFileName);
    }

    /** 
	Actually open the file and fetch field values and store in memory */
    public void readFile(String iniFileName) {

	// The first significant line is taken as a section header without checking; a leading
	// name=value line makes the header substring below drop its first and last character.
	try {
	    in = new BufferedReader(new FileReader( iniFileName ) );
	    do {
		String line = null, headerLine = null;

		Hashtable thisSection = new Hashtable();

		headerLine = readLine(); //get the next section

		while(true) {
		    // The mark lets the loop step back so the header that ends this section is read again
		    // as the next section's header; lines longer than 1024 chars after the mark can make
		    // reset fail.
		    in.mark(1024); //remember position to return to a section header
		    line = readLine();
		    if (line == null) break;
		    else if (line.charAt(0) == '[') break;
		    String [] results = 
			splitString(line, '=');
		    // The text after the first '=' is the value, so "a=b=c" stores key "a" with value
		    // "b=c"; a repeated key keeps the last value.
		    thisSection.put(results[0].trim(), 
				    stripQuotes(results[1].trim()));
		}
	
		// Store section in sections hashtable.
		String header = headerLine.substring(1, headerLine.length() - 1);
		// A repeated section name replaces the earlier section as a whole instead of merging with
		// it.
		sections.put(header, thisSection);
		
		if (line == null) { //line is null when at end of file
		    break;
		} else { 
		    // Rewinds to the mark so the next pass sees the header line just read.
		    in.reset(); /* else beginning of new [] section */
		}		

	    } while(true);

	} catch( Exception e ) {
	    // An empty file gives a null header and ends here with an exception that is printed,
	    // leaving no sections.
	    System.out.println("ProfileReader.readFile: "+e);
	    e.printStackTrace();
	}
    }


    /**
     * Removes one quote at each end independently, so "\"abc" gives "abc"; the result is trimmed
     * again.
     */
    private String stripQuotes(String s) {
	if ((s == null) || (s.length() == 0)) return s;

	String stripped = s;
	if (s.charAt(0) == '"') stripped = s.substring(1);
	// A lone quote becomes empty after the first strip, and charAt(-1) then throws, which aborts
	// readFile.
	if (stripped.charAt(stripped.length()-1) == '"') 
	    stripped = stripped.substring(0, stripped.length()-1);
	    
	return stripped.trim();
    }

    //
    // Access methods
    //


    public Hashtable getSections() {
	// The live table, not a copy; changes made by callers affect all later lookups.
	return sections;
    }
    
    /** Return a string array of section names used in the .ini file.  */
    public String []  getSectionNames () {
	// Order follows the Hashtable, not the file.
	String [] names = new String[ sections.size() ];
	int i = 0;
	for (Enumeration en = sections.keys(); 
	     en.hasMoreElements();) {
	    names[ i++ ] = (String) en.nextElement();
	}
	return names;
    }
    
    /** Return a string array of key names in the specified section */
    public String []  getSectionKeys (String aSectionName) {
	String [] keys;
	Hashtable ht = (Hashtable) sections.get( aSectionName );
	// Null, not an empty array, for an unknown section.
	if (ht == null) return null;

	keys = new String[ ht.size() ];
	int i = 0;
	for(Enumeration en = ht.keys(); 
	    en.hasMoreElements();) {
	    keys[ i++ ] = (String) en.nextElement();
	}
    
	return keys;
    }

    /**
       Return the string associated with the named key or NULL if no
       such key exists. @param aSectionName a String containing the
       name of the section in which to find the key. @param
       aKeyName a String containing the name of the key to find the
       value for.

       @return a string containing the value of the name key or NULL
       if the key or section are not found.  */
    public String getProfileString(String aSectionName,
				   String aKeyName) {
	return getProfileString(aSectionName, aKeyName, null);
    }

    /**
       Return the string associated with the named key or the given
       default. 
       Use this version if you need a quick string in
       the case of key not found.

       Example: 
       <pre>
       String v = profile.getProfileString("section","key","default");
       </pre>

       @param aSectionName a String containing the name of the
       section in which to find the key.  @param aKeyName a String
       containing the name of the key to find the value for.

       @param defaultValue a String containing a suitable default
       value to return if the given key cannot be found.

       @return a string containing the value of the named key or the
       default value if the key or section are not found.  */

    public String getProfileString(String aSectionName,
				   String aKeyName,
				   String defaultValue) {
	if (sections == null)
	    return defaultValue;

	Hashtable section = (Hashtable) sections.get(aSectionName);
	if (section == null)
	    return defaultValue;

	String keyValue = (String) section.get(aKeyName);
	if (keyValue == null)
	    return defaultValue;

	return keyValue;
    }


    /** Return string array associated with the named comma separated key or
	a zero length array if no such key exists.

	@param aSectionName a String containing the name of the
	section in which to find the key.

	@param aKeyName a String containing the name of the key to
	find the value for.

	@return a String array containing the values of the named key
	or a zero length array if the key or section are not found.  */ 

    public String[] getProfileStringList(String aSectionName, String aKeyName) {
	String [] nothing = {};
	return getProfileStringList(aSectionName, aKeyName, nothing);
    }

    /** Return string array of the named comma separated key.
	
	Example: 
	<pre>
	String v[] = profile.getProfileStringList("section","key",default);
	</pre>
       
	@param aSectionName a String containing the name of the
	section in which to find the key.

	@param aKeyName a String containing the name of the key to
	find the value for.

	@param defaultValue a String array containg the default value

	@return a String array containing the values of the named key
	or the default value if the key or section are not found. */
    public String[] getProfileStringList(String aSectionName, 
					 String aKeyName, 
					 String[] defaultValue) {
	if (sections == null)
	    return defaultValue;

	Hashtable section = (Hashtable) sections.get(aSectionName);
	if (section == null)
	    return defaultValue;
	String keyValue = (String) section.get(aKeyName);
	if (keyValue == null)
	    return defaultValue;

	// Empty items are dropped: "a,,b" gives {"a","b"} and "" gives an empty array, not the
	// default.
	StringTokenizer list = new StringTokenizer(keyValue, ",");
	String [] strings = new String[list.countTokens()];
	for (int i = 0; i < strings.length; i++) {
	    strings[i] = list.nextToken().trim();
	}	
	return strings;
    }

    /**
       Return the integer associated with the named key or zero if no
       such key exists.  

       @param aSectionName a String containing the name of the
       section in which to find the key.  

       @param aKeyName a String containing the name of the key to find
       the value for.  */

    public int getProfileInt(String aSectionName,
			     String aKeyName) {
	return getProfileInt(aSectionName, aKeyName, 0);
    }

    /** 

	Return the integer associated with the named key.

	@param defaultValue an int telling getProfileInt what value to
	return if no value can be found. I have created separate
	methods so the user does not have to send the default before
	any other argument.
	
	@param aSectionName a String containing the name of the
	section in which to find the key.
	
	@param aKeyName a String containing the name of the key to
	find the value for.

	@return an integer value of the named key or the default value
	if the key or section are not found. */
    public int getProfileInt(String aSectionName, String aKeyName,
			     int defaultValue) {
	if (sections == null) 
	    return defaultValue;

	Hashtable section = (Hashtable) sections.get(aSectionName);
	if (section == null)
	    return defaultValue;

	String keyValue = (String) section.get(aKeyName);
	if (keyValue == null)
	    return defaultValue;

	int retval = defaultValue;
	try {
	    // A non-numeric value or one outside int range returns the default, just like a missing
	    // key.
	    retval = Integer.parseInt(keyValue);
	} 
	catch (NumberFormatException e) { retval = defaultValue; }

	return retval;
    }

    /** 
	Returns the boolean value associated with the given key name.
	
	NOTE: "true" (any case) is true, others are false (use the override
	for a default return value for no key).
	<p>

	@param aSectionName a String containing the name of the
	section in which to find the key.
	
	@param aKeyName a String containing the name of the key to
	find the value for.

	@return a boolean value (see NOTE).

    */
    public boolean getProfileBoolean(String aSectionName, 
				     String aKeyName) {
	return getProfileBoolean(aSectionName,aKeyName,false);
    }
    
    /** 
	Returns the boolean value associated with the given key name.
	
	NOTE: "true" (any case) is true, others are false	
	<p>
	@param aSectionName a String containing the name of the
	section in which to find the key.
	
	@param aKeyName a String containing the name of the key to
	find the value for.

	@param defaultValue a boolean value, the default return value
	if section or key are not found.

	@return a boolean value (see NOTE).

    */

    public boolean getProfileBoolean(String aSectionName, String aKeyName,
				     boolean defaultValue) {
	if (sections == null) 
	    return defaultValue;

	Hashtable section = (Hashtable) sections.get(aSectionName);
	if (section == null)
	    return defaultValue;

	String keyValue = (String) section.get( aKeyName );
	if (keyValue == null)
	    return defaultValue;

	// Any value other than "true" in any case gives false even when the default is true; only a
	// missing key uses the default.
	if (keyValue.equalsIgnoreCase("true"))
	    return true;
	else
	    return false;

    }

    /** 
	Returns the hashtable of key name/value pairs for this section.

	@param aSectionName a String containing the name of the
	section in which to find the key.
		
	@return a Hashtable object containing the key/value pairs in
	the section. NOTE:This represents the actual Hashtable used to
	store the data for this ProfileReader; modification of the
	data is possible.  */
    public Hashtable getProfileSection(String aSectionName) {
	// Returns the live section table, so edits show up in later lookups.
	if (sections == null)
	    return null;
	else
	    return( (Hashtable) sections.get(aSectionName));
    }
    
    /** 
	Returns true if the section exists.	
	@param aSectionName the string name of the section to look
	for.  
	@return a boolean value: true if section exists in the file.  */
    public boolean sectionExists(String aSectionName) {
	if (sections == null)
	    return false;
	else
	    return sections.get(aSectionName) != null;
    }
    
    
    /** Do line reading, return the next section header or name=value line.
	Blank, invalid and comment lines are skipped.
	@return a String containing the line or null if EOF.*/
    private String readLine() throws Exception {

	// Skips blank lines, lines with neither a leading '[' nor an '=', and ';' comment lines,
	// returning null at end of file.
	String nextLine = null;
	while(true) {
	    nextLine = in.readLine();
		
	    if (nextLine == null) return nextLine;
		
	    // Blank lines are skipped before charAt(0) below is reached, so that call never sees an
	    // empty line.
	    if (nextLine.trim().length() == 0) continue; // blank line

	    // Lines are tested untrimmed, so an indented "[name]" with no '=' is dropped as invalid.
	    if ((nextLine.charAt(0) != '[') &&
		(nextLine.indexOf("=") < 0) ) 
		continue; // the line is invalid
	    
	    // A comment holding '=' passes the validity test and is dropped only here.
	    if (nextLine.charAt(0) != ';') 
		break; // found a non-comment
	}
	return nextLine; 
    }
    
    private void debug() {
	if (sections == null) {
	    System.out.println("ProfileReader.debug: sections is null!");
	} else {
	    for (Enumeration e = sections.keys();  e.hasMoreElements() ;)
		System.out.println(e.nextElement());
	}
    }


    /** Return the list of comma separated string values or a zero
	length array if no such key exists.

	@param filename the .ini file to read.
	@param section a String containing the name of the
	section in which to find the key.  @param key a String
	containing the name of the key to find the value for.
	
	@return a String array containing the values of the named key or
	a zero length array if the key or section are not found.  
	*/

    public static String[] getProfileStringValList(String filename, 
						   String section, 
						   String key) {

	return (new ProfileReader(filename))
	    .getProfileStringList(section, key);
    }

    /** Return string value

	@param filename the .ini file to read.

	@param section a String containing the name of the section
	in which to find the key.
	
	@param key a String containing the name of the key to find
	the value for.
	
	@return a string containing the value of the named key or
	NULL if the key or section are not found.  */

    public static String getProfileStringVal(String filename, 
					     String section, 
					     String key) {
	return (new ProfileReader(filename))
	    .getProfileString(section, key);
    }


    protected Hashtable  sections 	= new Hashtable();
    protected BufferedReader  in		= null;

    /**
     * Always returns two elements; with no splitChar the second is "", so "key" maps to an empty
     * value.
     */
    public static final String[] splitString(String str, char splitChar) {
	String[] results = new String[2];
	int index = str.indexOf(splitChar);
	if (index != -1) {
	    results[0] = str.substring(0, index);
	    results[1] = str.substring(index+1);
	} 
	else {
	    results[0] = str;
	    results[1] = "";
	}
	return results;
    }


public static void main(String [ ] args) {
	
	// Expected arguments: file name, then section/key pairs.
	ProfileReader my_ini = new ProfileReader(args[0]);
	String name;

	// The loop steps by two with the extra i++; an odd pair count makes args[i+2] throw at the
	// last pass.
	for (int i = 0; i < args.length - 1; i++) {

	  name = my_ini.getProfileString(args[i+1], args[i+2], "zaza");
	  System.out.println("[" + args[i+1] + "]." + args[i+2] + ": "+name);
	  i++;

	}

    }

}
