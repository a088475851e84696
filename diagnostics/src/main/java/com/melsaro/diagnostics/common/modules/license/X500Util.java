package com.melsaro.diagnostics.common.modules.license;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

/**
 * Utility class to handle conversions between strings and properties.
 */
public abstract class X500Util
{
    public static final String COMMON_NAME = "CN"; //$NON-NLS-1$
    public static final String ORGANIZATION_UNIT = "OU"; //$NON-NLS-1$
    public static final String ORGANIZATION_NAME = "O"; //$NON-NLS-1$
    public static final String LOCALITY_NAME = "L"; //$NON-NLS-1$
    public static final String STATE_NAME = "ST"; // not ISO, but it is what JavaSoft uses //$NON-NLS-1$
    public static final String COUNTRY = "C"; //$NON-NLS-1$    
    public static final String DIAGNOSTICS_PRINCIPAL = "O=Acme Diagnostics, OU=Customer Support, L=Springfield, ST=CA, C=US"; //$NON-NLS-1$
    
    /**
     * Escape special chars within a string so string can be used as a compound name component.
     * 
     * @param value String to be used as component.
     * @return The value with special chars escaped.
     */
    public static String escapeStr(String value)
    {
        // Backslashes must be doubled before commas are escaped. In the reverse order, the
        // backslash just added before each comma would be doubled too. For example, a\b,c becomes
        // a\\b\,c.
        value = value.replaceAll("\\\\", "\\\\\\\\");
        value = value.replaceAll(",", "\\\\,");
        return(value);
    }
        
    /**
     * Unescape string, removing backslashes and translating "\\" back to "\".
     * @param value The string to restore.
     * @return The restored value.
     */    
    public static String unescapeStr(String value)
    {
        // This reverses escapeStr: a\\b\,c becomes a\b,c.
        value = value.replaceAll("\\\\,", ",");
        value = value.replaceAll("\\\\\\\\", "\\\\");
        return(value);
    }
    
    /**
     * Parse the principal's name into a collection of properties.  The name can be properly escaped so that there
     * are no separator ambiguities.
     * 
     * @param principal The principal.
     * @return A <tt>Properties</tt> object of the name, or <code>null</code> if the principal is <code>null</code>. 
     */
    public static Properties parsePrincipal(X500Principal principal)
    {
        if (null == principal)
        {
            return(null);
        }
        
        Properties properties = new Properties();
        // getName returns the RFC 2253 form, where a comma inside a value appears as "\,".
        String value = principal.getName();
        String[] parts = value.split(","); //$NON-NLS-1$
        
        /** 
         * Splitting on commas also splits at escaped commas.  To correct that,
         * a part that follows a part ending with a backslash is joined back
         * onto that previous part.
         */
        List<String> partList = new LinkedList<String>(Arrays.asList(parts));
        
        String lastPart = null;
        ListIterator iterator = partList.listIterator();
        
        while (iterator.hasNext())
        {
            String thisPart = (String)iterator.next();

            // For example, "O=A\, B" splits into "O=A\" and " B". Because the earlier part ends in
            // a backslash, the two are rejoined into "O=A\, B".
            if (null != lastPart && lastPart.endsWith("\\"))
            {
                // The current part is removed and the cursor steps back to the previous part. That
                // part is replaced with the joined text, then the cursor steps forward so the next
                // call to next() continues after it.
                iterator.remove();
                iterator.previous();
                thisPart = lastPart + "," + thisPart;
                iterator.set(thisPart);
                iterator.next();
            }
            
            // A value that itself contains "=" splits into more than two pieces and is skipped.
            String[] entry = thisPart.split("="); //$NON-NLS-1$
            
            // parts that are not a single name=value pair are skipped
            if (entry.length == 2)
            {
                properties.setProperty(entry[0],unescapeStr(entry[1]));
            }
            
            // lastPart holds the joined text, so a value with several escaped commas keeps
            // rejoining until the part no longer ends in a backslash.
            lastPart = thisPart;
        }
        
        return(properties);
    }
    
    /**
     * Build an X500 principal from the properties in the collection/map.
     * 
     * @param properties The collection of properties to convert to principal form.
     * @return The principal, or <code>null</code> if the properties are <code>null</code>.
     */
    public static X500Principal buildPrincipal(Properties properties)
    {
        if (null == properties)
        {
            return(null);
        }
        
        StringBuilder buffer = new StringBuilder();
        
        // Properties has no fixed key order, so the attribute order in the built name can vary.
        // Keys must be Strings, and getProperty returns null for non-String values, so such
        // entries are skipped.
        for (Object o : properties.keySet())
        {
            String key = (String)o;
            String value = properties.getProperty(key);
            
            if (null == value)
            {
                continue;
            }
            
            if (buffer.length() > 0)
            {
                // Attributes are joined with "," and no space, unlike the ", " used by
                // License.createHolderPrincipal.
                buffer.append(","); //$NON-NLS-1$
            }

            buffer.append(key);
            buffer.append("="); //$NON-NLS-1$
            buffer.append(X500Util.escapeStr(value));
        }

        return(new X500Principal(buffer.toString()));
    }

}
