package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 *
 * A ProfileReader is used for reading in profiles with the
 * following format:
 * <P><code>
 * [section_name1]<br>
 * key1=value1<br>
 * key2=value2<br>
 * <br>
 * [section_name2]<br>
 * key1=value1<br>
 * key2=value2<br>
 * </code>
 * </P>
 *
 * <P>
 * Lines starting with ';' are comments. The section named "[Imports]"
 * lists further files to be read relative to the current one.
 * </P>
 *
 */

public class ProfileReader {
    /**
     * The name of the section for loading property files at startup.
     */
    public static final String IMPORT_SECTION = "Imports";

    /**
     * Keys are section names without brackets, exactly as written; key names inside a section are
     * stored lowercased.
     */
    protected final Map<String, Map<String, String>> sections;
    protected final Map<String, String> sectionComments = new HashMap<String, String>();
    /**
     * Holds every source already parsed, File/URL or points-file name, so a file imported twice or
     * in a cycle is read only once.
     */
    private Set sourceList = new HashSet();
    private String fileComment = "";
    private long checksum;


    public ProfileReader() {
        sections = createSectionsMap();
    }

    public ProfileReader(Map<String, Map<String,String>> sectionsMap) {
        sections = sectionsMap;
    }

    /**
     * Reads the file fileName and parses it as a profile.
     * If a problem occurs while opening fileName it is logged.
     * @param fileName the path of the file to read in
     */

    public ProfileReader(String fileName) {
        this(new File(fileName));
    }

    public ProfileReader(File file) {
        this();
        try {
            // A malformed URL is logged and leaves the reader empty; the constructor never throws
            // for it.
            readFile(file.toURI().toURL());
        } catch(MalformedURLException e) {
            LoggerManager.severe(ProfileReader.class, "Bad file name: " + file.toURI(), e);
        }
    }

    public static String PROFILE_TOKEN_ST_DELIMIT = "${";
    public static String PROFILE_TOKEN_END_DELIMIT = "}";
    public static String PROFILE_DELIMIT_SECTION_REGEX = "\\.";
    public static String PROFILE_DELIMIT_SECTION = ".";

    public ProfileReader(URL url) {
        this();
        readFile(url);
    }

    /**
     * Builds a ProfileReader from a BufferedReader
     * @param br the BufferedReader
     */
    public ProfileReader(BufferedReader br) {
        this();
        try {
            // With a null source the duplicate check is skipped and relative points lookups only
            // use earlier sources.
            Map importedPoints = readFile(br, null);
            if (null != importedPoints) {
                LoggerManager.warning(
                    ProfileReader.class,
                    "Imported points are not supported via BufferedReader constructor, a context must be given to find the imported resources.");
            }
        } catch(Exception e) {
            LoggerManager.severe(ProfileReader.class, "Error reading file: ", e);
        }
    }

    protected Map<String, Map<String,String>> createSectionsMap() {
        // Setting this property trades the file order of sections for a plain HashMap; the default
        // LinkedHashMap keeps file order for getSectionNames().
        if (System.getProperty("mercury.points.usehashmap") != null) {
            return new HashMap<String, Map<String,String>>();
        }
        else {
            return new LinkedHashMap<String, Map<String,String>>();
        }

    }

    /**
     * Returns the File's newly calculated checksum value. Use this
     * value for comparison with the target checksum value to ensure
     * valid checksum.
     *  @return the ProfileReader's file newly calculated checksum value
     */
    public long getChecksum() {
        // Reflects only the last readFile to reach end of stream, so after imports or points files
        // it is the checksum of the last file read, not of all of them.
        return(this.checksum);
    }

    /**
     * Returns the comment, if available, associated with this file.
     * @return the comment
     */
    public String getFileComment() {
        return(this.fileComment);
    }

    /**
     * Returns the Map with all of the sections.
     *
     * @return a map of all the sections read from the profile
     */
    public Map<String, Map<String,String>> getSections() {
        return sections;
    }

    /**
     * Get all of the section names from sections. The section names
     * are unwrapped (i.e. the [ and ] are not returned).
     *
     * @return an array of section names, or an empty string array if
     * there are no sections.
     */
    public String[] getSectionNames() {
        String[] sectionNames = new String[sections.size()];
        Iterator<String> keys = sections.keySet().iterator();
        for(int i = 0; i < sectionNames.length && keys.hasNext(); i++) {
            sectionNames[i] = keys.next();
        }

        return sectionNames;
    }


    /**
     * Get the section comment at the top of the section, if available.
     * @param section name of the section
     * @return the comment of the section, or null if none
     */
    public String getSectionComment(String section) {
        return(sectionComments.get(section));
    }

    /**
     * Get a set of all keys for the given section.
     * @param section name of the section to query
     * @return a set of the keys in the section, or null if none
     */
    public String[] getSectionKeys (String section) {
        Map sectionMap = sections.get(section);
        if (sectionMap == null)
            return null;
        String[] sectionKeys = new String[sectionMap.size()];
        Iterator<String> keys = sectionMap.keySet().iterator();
        for(int i = 0; i < sectionKeys.length && keys.hasNext(); i++) {
            sectionKeys[i] = keys.next();
        }

        return sectionKeys;
    }

    /**
     * Returns the value for key in section from the profile.
     * If key is not found this method returns null.  This
     * is equivilant to a call to getprofileString with a dft
     * of null.
     *
     * @param section name of the section to query
     * @param key name of the key to query
     * @return the value associated with key in section, or null for an error
     */

    public String getProfileString(String section, String key) {
        return(getProfileString(section, key, null));
    }

    /**
     * Returns the value for key in section from the profile.
     * If key is not found this method returns dft.
     *
     * @param section name of the section to query
     * @param key name of the key to query
     * @param dft default to return upon error
     * @return the value associated with key in section, or dft if not found
     */

    public String getProfileString(String section, String key, String dft) {
        if(sections == null)
            return(dft);

        Map<String, String> sectionMap = sections.get(section);
        if(sectionMap == null)
            return(dft);

        // Keys are stored lowercased, so lookup is case-insensitive on the key but case-sensitive
        // on the section name; a null key throws NullPointerException.
        String val = sectionMap.get(key.toLowerCase());
        if(val == null)
            return(dft);

        return(val);
    }

    /**
     * Returns the string list assosicated with the given
     * section and key.  This list is comma parsed.
     */
    public String[] getProfileStringList(String section, String key) {
        return(getProfileStringList(section, key, new String[0]));
    }

    public String[] getProfileStringList(String section, String key, String[] dft) {
        if(sections == null)
            return(dft);

        Map<String, String> sectionMap = sections.get(section);
        if(sectionMap == null)
            return(dft);

        String val_str = sectionMap.get(key.toLowerCase());
        if(val_str == null)
            return(dft);

        return(StringHelper.tokenizeString(val_str, ","));
    }


    /**
     * Returns the value for key in section from the profile.
     * If key is not found this method returns 0.  The value
     * stored in the profile is a string, which is returned as
     * an int.
     *
     * @param section the section to query
     * @param key the key to query
     * @return the value of the key in section
     */

    public int getProfileInt(String section, String key) {
        return(getProfileInt(section, key, 0));
    }

    /**
     * Returns the value for key in section from the profile.
     * If key is not found this method returns dft.  The value
     * stored in the profile is a string, which is returned as
     * an int.
     *
     * @param section the section to query
     * @param key the key to query
     * @param dft the default to return upon error
     * @return the value of the key in section, or dft if not found
     */

    public int getProfileInt(String section, String key, int dft) {
        if(sections == null)
            return(dft);

        Map<String, String> sectionMap = sections.get(section);
        if(sectionMap == null)
            return(dft);

        String val_str = sectionMap.get(key.toLowerCase());
        if(val_str == null)
            return(dft);

        int val = dft;
        try {
            // A value that does not parse, such as "12abc", returns dft, the same as a missing
            // key.
            val = Integer.parseInt(val_str);
        } catch(NumberFormatException e) {
            // ignore; just return dft
        }
        return(val);
    }

    /**
     * Returns the value for key in section from the profile.
     * If key is not found this method returns 0.  The value
     * stored in the profile is a string, which is returned as
     * an long.
     *
     * @param section the section to query
     * @param key the key to query
     * @return the value of the key in section
     */

    public long getProfileLong(String section, String key) {
        return(getProfileLong(section, key, 0));
    }

    /**
     * Returns the value for key in section from the profile.
     * If key is not found this method returns dft.  The value
     * stored in the profile is a string, which is returned as
     * an long.
     *
     * @param section the section to query
     * @param key the key to query
     * @param dft the default to return upon error
     * @return the value of the key in section, or dft if not found
     */

    public long getProfileLong(String section, String key, long dft) {
        if(sections == null)
            return(dft);

        Map<String, String> sectionMap = sections.get(section);
        if(sectionMap == null)
            return(dft);

        String val_str = sectionMap.get(key.toLowerCase());
        if(val_str == null)
            return(dft);

        long val = dft;
        try {
            val = Long.parseLong(val_str);
        } catch(NumberFormatException e) {
            // ignore; just return dft
        }
        return(val);
    }

    /**
     * Returns the value for key in section from the profile.
     * If key is not found this method returns false.  The value
     * stored in the profile is compared to "true".
     *
     * @param section the section to query
     * @param key the key to query
     * @return the value of the key in section
     */

    public boolean getProfileBoolean(String section, String key) {
        return(getProfileBoolean(section, key, false));
    }

    /**
     * Returns the value for key in section from the profile.
     * If key is not found this method returns dft.  The value
     * stored in the profile is compared to "true".
     *
     * @param section the section to query
     * @param key the key to query
     * @param dft the default to return upon error
     * @return the value of the key in section, or dft if not found
     */

    public boolean getProfileBoolean(String section, String key, boolean dft) {
        if(sections == null)
            return(dft);

        Map<String, String> sectionMap = sections.get(section);
        if(sectionMap == null)
            return(dft);

        String val = sectionMap.get(key.toLowerCase());
        if (null ==  val)
            return(dft);

        // Any value other than "true", in any case, reads as false, not as dft.
        return(val.equalsIgnoreCase("true"));
    }

    /**
     * Return the map associated with section;
     * if the section is not found null is returned.
     *
     * @param section the section to return
     * @return the map associated with section, or null upon error
     */

    public Map<String, String> getProfileSection(String section) {
        if(sections == null)
            return null;

        Map<String, String> theHashtable = sections.get(section);
        return(theHashtable);
    }

    /**
     * Returns a boolean indicating if section is in the profile
     *
     * @param section the section to query
     * @return whether the section actually exists in the profile
     */

    public boolean sectionExists(String section) {
        if(sections == null)
            return false;

        Map<String, String> theHashtable = sections.get(section);
        return(theHashtable != null);
    }

    /**
     * Strips the quote marks from a string, if they are the first
     * and last characters of the string.
     * @param str string to strip
     * @return the stripped string
     */
    private String stripQuotes(String str) {
       if ((str == null) || (str.length() == 0))
          return str;

       String res = str;

       if (str.charAt(0)  == '"')
       {
          res = str.substring(1);
       }

       // Checked on res, so a string made of a single quote becomes empty here and then throws
       // StringIndexOutOfBoundsException.
       if (res.charAt(res.length() - 1)  == '"')
       {
          res = res.substring(0, res.length() - 1);
       }

       return res.trim();
    }

    /**
     * Parses one INI style file.  Updates the global sections.
     */
    private void readFile(URL url) {
        try {
          InputStream urlStream = url.openStream();
          BufferedReader in=new BufferedReader(
                                new InputStreamReader(urlStream));
            Map<String, String> importSection = null;
            try {
                // Imports are read only after the whole file, so their sections overwrite
                // same-named sections of this file.
                importSection = readFile(in, url);

                // Now read in the files pointed to by the imports.
                if (null != importSection) {
                    for (String fileToImport : importSection.values()) {
                        // Import values resolve relative to the importing file's URL, e.g.
                        // "extra.ini" next to the current file.
                        URL urlToImport = new URL(url, fileToImport);
                        LoggerManager.info(ProfileReader.class,
                                           "Importing " + fileToImport);
                        readFile(urlToImport);
                    }
                }
            }
            catch (IOException ioe) {
                LoggerManager.severe(ProfileReader.class,
                                     "I/O error while reading " + url +
                                     ". Some data has been lost.",
                                     ioe);
            }

            finally {
                // The stream is closed even when parsing fails; a nested import's failure is
                // logged inside its own call.
                urlStream.close();
            }
        }
        catch (IOException e) {
          LoggerManager.severe(ProfileReader.class,
                               "Error opening: " + url + " skipping file");
        }
    }

    /**
     * Finds a referenced points file relative to the immediate source or,
     * failing that, to any of the already processed sources.
     *
     * @param immediateSource the source currently being read
     * @param refFile relative reference (file name)
     * @return the referenced file, or null if it cannot be found.
     */
    private File getRefPointsFilePath(Object immediateSource, String refFile) {
        // The source's own directory is tried first, then every earlier source in HashSet order,
        // which is not predictable.
        File thePath = getParentPointsFileDir(immediateSource, refFile);
        if (thePath != null) {
            return (thePath);
        }
        // Then try each of the already processed-passed URLs.
        Iterator listIter = sourceList.iterator();
        Object source = null;
        while (listIter.hasNext()) {
            source = listIter.next();
            if ((thePath = getParentPointsFileDir(source, refFile)) != null) {
                return (thePath);
            }
        }

        return (null);
    }

    /**
     * A helper method for getRefPointsFilePath(). Looks for the reference
     * file in the directory of the given source.
     *
     * @param thisSource - the source points file (File or URL).
     * @param refFile - reference (target) file name
     * @return - a File object for the reference file; null if it
     * cannot be found next to this source.
     */
    private File getParentPointsFileDir(Object thisSource, String refFile) {
        if (thisSource == null) {
            return (null);
        }
        if (thisSource instanceof File) {
            File fileSource = (File) thisSource;
            File outFile = new
                File(fileSource.getParent() + File.separator + refFile);
            if (outFile.exists()) {
                return (outFile);
            }
        }
        else if (thisSource instanceof URL) {
            // The URL path is used as a file path as is, so percent-encoded characters are not
            // decoded.
            File fileSource = new File(((URL)thisSource).getPath());
            File outFile = new
            File (fileSource.getParent() + File.separator + refFile);
            if (outFile.exists()) {
                return (outFile);
            }
        }

       return (null);
    }

    /**
     * Reads the sections of a profile from a BufferedReader into the global
     * sections. Referenced "points" files are read as well.
     *
     * @param in - The BufferedReader
     * @param source - The source being read (used for relative file lookup), or null.
     * @return the [Imports] section, or null if there is none or the source was already read.
     */
    private Map<String, String> readFile(BufferedReader in, Object source) throws IOException {
        String line = " ";
        String sec = null;

        if (null != source) {
            // Returning null here means a source that was already read contributes neither
            // sections nor imports again.
            if (this.sourceList.contains(source))
            {
                return(null);
            } else {
                this.sourceList.add(source);
            }
        }
        ProfileChecksum profileChecksum = new ProfileChecksum();

        boolean firstSection = true;

        StringBuffer currentComment = new StringBuffer(200); // Some arbitrary size.
        Map<String, String> importSection = null;

        while (true) {
            line = null;
            // A new map per section; a later section with the same name replaces the earlier one
            // in sections.
            Map<String, String> lines = new HashMap<String, String>();

            // First read in the section header.
            String sectionKey = readLine(in, currentComment);

            // Comments before the first section belong to the file.
            if(firstSection) {
                firstSection = false;
                this.fileComment = currentComment.toString();
                currentComment.setLength(0);
            } else {
                currentComment.setLength(0); // clear out what we have
            }

            // The checksum covers section headers and key=value lines after macro resolution;
            // comments and blank lines do not affect it.
            profileChecksum.update(sectionKey);

            while (true) {
                // Now read lines in this section
                in.mark(16384);
                line = readLine(in, currentComment);
                // readLine has already resolved macros, so this second pass only acts on values a
                // first replacement introduced.
                if (line != null && line.contains(PROFILE_TOKEN_ST_DELIMIT))
                {
                    line = resolveMacro(line,PROFILE_TOKEN_ST_DELIMIT,PROFILE_TOKEN_END_DELIMIT);

                    int indexF = -1;
                    if ( (indexF = line.indexOf(PROFILE_TOKEN_ST_DELIMIT)) >= 0
                         && !line.substring(indexF).startsWith("${ARG}") )
                    {
                        LoggerManager.warning(ProfileReader.class,
                                              "Token(s) could not be converted for line: "+line );
                    }
                }
                profileChecksum.update(line);
                // If null - End of file.  I.e.  Done with reading file.
                if (line == null || line.charAt(0) == '[')
                    break;

                String[] key_n_val = splitString(line, '=');
                String key = key_n_val[0].trim().toLowerCase();
                // Without '=' the value is empty; quotes around the value are removed.
                String value = stripQuotes(key_n_val[1].trim());

                // Check if the line is pointing to a "points" file
                // and if so, parse that file as well.
                if (key.equalsIgnoreCase("points")) {

                    // First let's see if this is a relative or absolute reference for import
                   File myFile = new File(value);
                   if (!myFile.exists()) {
                       myFile = getRefPointsFilePath(source, value);
                   }
                   if (myFile == null) {
                       LoggerManager.warning(ProfileReader.class,
                                             "Points file " + value +
                                             " could not be located...ignored");
                       // continue skips the put, so a points entry is never stored as a key.
                       continue;
                   }

                   // Ether way this is a good URL, get a stream to it
                   // and merge it in.
                   URL theURL = myFile.toURL();
                   InputStream urlStream = theURL.openStream();
                   BufferedReader tempIn =
                             new BufferedReader(new InputStreamReader(urlStream));

                   // Read all of the sections of the reference file into the global sections.
                   readFile(tempIn, value);
                   continue;
                }

                String existingValue = lines.get(key);
                if (null != existingValue && !existingValue.equals(value)) {
                    LoggerManager.warning(ProfileReader.class, "Two attributes with the same name contain different values:" +
                            "\n  attribute: " + key +
                            "\n  value 1: " + existingValue +
                            "\n  value 2: " + value);
                }

                lines.put(key, value);
            }

            // A null header means the file ended; lines before any header are discarded.
            if (sectionKey == null) {
                // Pull the imports section out of the lines and make it available to the caller.
                return importSection;
            }

            // The header is assumed to end with ']', since only its first and last characters are
            // removed.
            sec = sectionKey.substring(1, sectionKey.length() - 1);
            if (sec.equalsIgnoreCase(IMPORT_SECTION)) {
                // A second [Imports] replaces the first; only the last one is imported.
                if (null != importSection) {
                    LoggerManager.warning(ProfileReader.class, "Only one [" + sec + "] section allowed!");
                }
                importSection = lines;
            } else {
            	sections.put(sec, lines);
                sectionComments.put(sec, currentComment.toString());
                currentComment.setLength(0);
            }

            if (line == null) {
                // this must be set before returning
                this.checksum = profileChecksum.getValue();

                return importSection;
            }

            // Rewinds to the mark so the header just seen starts the next section, which also
            // feeds it to the checksum once more.
            in.reset();
        }
    }

    /**
     * Processes a line to find and replace macros.  Only simple macros
     * are handled at this point.  I.e. macros that are for values of the same
     * file being read. Default search for ${AB} pattern macros, but can be
     * provided a different pattern.
     * @param line line to parse for macros
     * @param startDelimit beginning pattern of macro
     * @param endDelimit ending pattern of macro
     * @return line with macros replaced by value, or original line if anything is wrong.
     */
    public String resolveMacro(String line,
                               String startDelimit,
                               String endDelimit) {
        String orig = line;
        int start = 0;
        int end = -1;
        StringBuilder processed = new StringBuilder();
        while (true) {
            // Macros are replaced left to right and values are not resolved again, e.g. "${a.b}/x"
            // with b=c gives "c/x".
            start = line.indexOf(startDelimit, start);
            if (start < 0) {
                // then append what is left.
                processed.append(line.substring(end+1, line.length()));
                break;
            }
            processed.append(line.substring(end+1, start));

            end = line.indexOf(endDelimit, start);
            if (end < 0) {
                // An unclosed macro or any unknown one leaves the whole line unchanged, not partly
                // replaced.
                return orig;
            }

            String replaceWith =
                findReplacement(line.substring(start + startDelimit.length(), end));
            if (replaceWith == null) {
                return orig;
            }
            processed.append(replaceWith);
            // Searching from end is safe since the end delimiter cannot begin a start delimiter
            // here.
            start = end;
        }
        return processed.toString();
    }

    /**
     * Looks for a replacement value for the macro.  Based on
     * how its composed, this will map to either a System Property,
     * or given Profile Section.
     * @param macro to search for replacement value for.
     * @return value for the macro, or null if nothing found.
     */
    public String findReplacement(String macro) {
        if (macro == null) { return(null); }

        // A dot means "section.key" in this profile, so only sections already read can be used;
        // "a.b.c" uses only a and b, and "a." throws.
        if (macro.contains(PROFILE_DELIMIT_SECTION)) {
            String[] args = macro.split(PROFILE_DELIMIT_SECTION_REGEX);
            return getProfileString(args[0], args[1]);
        }
        else {
            // A name without a dot is looked up as a Java system property.
            return System.getProperty(macro);
        }
    }

    /**
     * readLine
     * Reads the next section header or key=value line from the stream,
     * skipping empty lines. Macros are resolved and lines ending in '\'
     * are joined with the following line. Comment lines (starting with ';')
     * and other lines without '=' are skipped; comments are appended to
     * currentComment if it is not null.
     *
     * @param in BufferedReader the stream being read from
     * @param currentComment used to accumulate the comments for the current section, or null.
     * @return String the next line, or null at the end of the stream
     */

    private String readLine(BufferedReader in, StringBuffer currentComment) throws IOException
    {
        String previousLine = null;
        String line = null;
        while (true)
        {
            line = in.readLine();
            if (line == null)
                break;

            // skip all empty lines
            if (line.trim().length() == 0)
                continue;

            if (line.contains(PROFILE_TOKEN_ST_DELIMIT))
            {
                line = resolveMacro(line,PROFILE_TOKEN_ST_DELIMIT,PROFILE_TOKEN_END_DELIMIT);

                int indexF = -1;
                if ( (indexF = line.indexOf(PROFILE_TOKEN_ST_DELIMIT)) >= 0
                    && !line.substring(indexF).startsWith("${ARG}") )
                {
                    LoggerManager.warning(ProfileReader.class,
                                          "Token(s) could not be converted for line: "+line );
                }

            }


            if (null != previousLine) {
                // Concatenate this previous line with this one.
                line = previousLine + "\n" + line;
                previousLine = null;
            }

            // handle newline continuation.
            if (line.endsWith("\\")) {
                // Concatenate this line with the next one.
                previousLine = line.substring(0, line.length() - 1);
                continue;
            }

            // Compare both char checks, since section may not contain equal sign.
            if (line.charAt(0) != '[' && !line.contains("=")) {
                // Read in some comments.
                if (line.charAt(0) == ';' && currentComment != null) {
                    currentComment.append(line);
                    currentComment.append("\n");
                }
                continue;
            }

            // If this is a comment, then just process into the currentComment buffer.
            if (line.charAt(0) == ';') {
                if (null != currentComment) {
                    currentComment.append(line);
                    currentComment.append("\n");
                }
                continue;
            }

            break;
        }
        return(line);
    }

    /**
     * Print out some debugging information.
     */

    private void debug() {
        if(sections == null) {
            System.out.println("ProfileReader.debug: sections is null!");
            return;
        }

        for (String key : sections.keySet()) {
            System.out.println(key);
        }
    }

    /**
     * Returns the value(s) for key in section from path.
     * This is a static method that allows users to avoid
     * creating a new ProfileReader instance.
     *
     * If key is not found this method returns an empty array.
     *
     * @param path the file to read
     * @param section the section to query
     * @param key the key to query
     * @return the values of the key in section
     */
    public static String[] getProfileStringValList(String path, String section, String key) {
        ProfileReader reader = new ProfileReader(path);
        return(reader.getProfileStringList(section, key));
    }

    /**
     * Returns the value for key in section from path.
     * This is a static method that allows users to avoid
     * creating a new ProfileReader instance.
     *
     * If key is not found this method returns null.
     *
     * @param path the file to read
     * @param section the section to query
     * @param key the key to query
     * @return the value of the key in section; null if not found
     */
    public static String getProfileStringVal(String path, String section, String key) {
        ProfileReader reader = new ProfileReader(path);
        return(reader.getProfileString(section, key));
    }

    /**
     * Split a string at the first occurrence of a delimiter.
     * If the delimiter is not found, the second element is empty.
     *
     * @param line the line of string
     * @param delimiter the delimiter
     * @return an array containing the two parts
     */

    public static String[] splitString(String line, char delimiter) {
        String[] ret_value = new String[2];
        int index = line.indexOf(delimiter);

        if (index != -1) {
            ret_value[0] = line.substring(0, index);
            ret_value[1] = line.substring(index+1);
        } else {
            ret_value[0] = line;
            ret_value[1] = "";
        }

        return(ret_value);
    }

    public static void main(String[] args) {
        ProfileReader pr = new ProfileReader(args[0]);
        // Arguments after the file are read as section/key pairs; an odd count makes the last pair
        // throw.
        for(int i=0; i<args.length-1; i++, i++) {
            String val = pr.getProfileString(args[i+1], args[i+2], "zaza");
            System.out.println("["+args[i+1]+"]."+args[i+2]+": "+val);
        }
    }

}
