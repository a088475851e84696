package com.melsaro.neptune.util;

import com.melsaro.diagnostics.common.dbfoundation.IDBConnectionStringMask;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Util class responsible for identifying and masking usernames and passwords on
 * DB connection strings. The masked string can be logged in order to yield a
 * debugging/support-wise usable message.
 */
public class DBConnectionStringMask implements IDBConnectionStringMask, DynamicPropertiesUtil.Listener {

	public static final String MASK_REPLACEMENT = "****";
	
	private static final String REPLACE_PATTERN_PROPERTY_NAME = "db.connection.url.replace.pattern";

	private static final String FORMAT_PATTERN_PROPERTY_NAME = "db.connection.url.format.pattern";

	// Used for splitting the connection string so we perform a match only against the DB specific format
	Pattern pConnectionStringDelimiter = Pattern.compile(":");
	
	Map<String, List<Pattern>> prefixToKnownFormatsMap;
	
	Map<String, List<Pattern>> prefixToReplacementMap = new HashMap<String, List<Pattern>>();
	
	/**
	 * Constructor - initializes the map and registers for config change events.
	 */
	public DBConnectionStringMask(PropertiesUtil properties) {

		this.prefixToKnownFormatsMap = new HashMap<String, List<Pattern>>();
		
		// The format map must exist before this call, since reloading clears and fills both maps.
		this.reloadProperties(properties);

		((DynamicPropertiesUtil)properties).addListener(this, 30);
	}
	
	
	/* (non-Javadoc)
	 * @see com.melsaro.diagnostics.common.util.DynamicPropertiesUtil.Listener#propertiesChanged(com.melsaro.diagnostics.common.util.DynamicPropertiesUtil)
	 */
	public void propertiesChanged(DynamicPropertiesUtil dynamicPropertiesUtil) {
		this.reloadProperties(dynamicPropertiesUtil);		
	}


	/**
	 * Re-reads both the replace and the format patterns from the properties.
	 * @param properties
	 */
	private void reloadProperties(PropertiesUtil properties)
	{
		LoggerManager.debug("capture.util", "Parsing replace connection string patterns...");
		this.parseProperty(properties, REPLACE_PATTERN_PROPERTY_NAME, this.prefixToReplacementMap);
		
		LoggerManager.debug("capture.util", "Parsing format connection string patterns...");
		this.parseProperty(properties, FORMAT_PATTERN_PROPERTY_NAME, this.prefixToKnownFormatsMap);
	}
	
	/**
	 * Parses the regular expressions found in property <tt>propertyName</tt> into
	 * a map according to the DB prefix in the connection string.
	 * @param properties
	 * @param propertyName
	 * @param map
	 */
	private void parseProperty(PropertiesUtil properties, String propertyName, Map<String, List<Pattern>> map)
	{
		List<Pattern> expressions = null;
		// Starts at 1, so parsed - 1 counts the compiled patterns. In the same way, i - 1 counts
		// the numbered properties read.
		int parsed = 1;
		int i = 1;
		String newPropertyValue = properties.getProperty(propertyName + i);
		// The map is cleared before it is refilled, so a reload fully replaces the earlier
		// patterns rather than adding to them.
		map.clear();
		// Properties are read as name1, name2, and so on until the first missing index. A gap in
		// numbering hides every entry after it.
		while (null != newPropertyValue) {
			// Limit 3 splits only the first two colons, so element 1 is the DB prefix key. For
			// "jdbc:oracle:thin:@h:1521:x" the key is "oracle". Entries with fewer than two colons
			// are skipped silently.
			String[] csSplitArray = pConnectionStringDelimiter.split(newPropertyValue, 3);
			if (null != csSplitArray &&
					csSplitArray.length == 3) {
				expressions = map.get(csSplitArray[1]);
				if (null == expressions) {
					expressions = new ArrayList<Pattern>();
					map.put(csSplitArray[1], expressions);
				}
				try {
					// The whole property value is compiled as the regex, prefix included. It must
					// therefore match the full connection string, because matches() is used later.
					expressions.add(Pattern.compile(newPropertyValue));
					parsed++;
				} catch (PatternSyntaxException pse) {
					// A bad expression is logged and skipped, and numbering continues. The logged
					// text is the prefix key, not the pattern.
					LoggerManager.info("capture.util", "Illegal regular expression: '" + csSplitArray[1] + "' in property " + propertyName + i);
				}
			}
			newPropertyValue = properties.getProperty(propertyName + (++i));
		}
		LoggerManager.debug("capture.util", "Parsed " + (parsed - 1) + " regular expressions out of " + (i -1));
		
	}


	public void propertiesScanned(DynamicPropertiesUtil dynamicPropertiesUtil) {
		// Nothing to do here.
	}


	/**
	 * Masks the connection string using the replace patterns, or validates it
	 * against the known formats.
	 * @param connectionString
	 * @return the masked or validated connection string, or null if no pattern matched
	 */
	public String validateAndMask(String connectionString) {
		String result = null;
        // Find the DB specific format
		String[] csSplitArray = pConnectionStringDelimiter.split(connectionString, 3);
		// A string with fewer than two colons has no prefix and always yields null.
		if (null != csSplitArray &&
				csSplitArray.length == 3) {
			// First we activate the replace logic. We instruct in the method that we're running in the replace mode
			result = findMatchAndProceed(csSplitArray[1], connectionString, this.prefixToReplacementMap, true);
			if (null == result) {
				// In case no prefix was found assume a well known format and perform validation only (result = connectionString)
				result = findMatchAndProceed(csSplitArray[1], connectionString, this.prefixToKnownFormatsMap, false);
			}
		}
		return result;
	}

	/**
	 * Executes the match on the known prefixes.
	 * @param prefix
	 * @param connectionString
	 * @param map
	 * @param replace
	 * @return the resulting string, or null if no pattern matched
	 */
	private String findMatchAndProceed(String prefix, String connectionString, Map<String, List<Pattern>> map, boolean replace) {
		
		List<Pattern> patterns = map.get(prefix);
		if (null == patterns) return null;

		for (Pattern p : patterns) {
			Matcher matcher = p.matcher(connectionString);
			// The first matching pattern in property order decides the result. Later patterns for
			// the same prefix are ignored.
			if (matcher.matches()) {
				if (replace) {
					// The first group of the pattern is replaced by the mask
					StringBuilder sb = new StringBuilder(connectionString.substring(0, matcher.start(1)));
					sb.append(MASK_REPLACEMENT);
					if (matcher.end(1) < connectionString.length()) {
						sb.append(connectionString.substring(matcher.end(1), connectionString.length()));
					}
					return sb.toString();
				} else {
					// No replacement required - this is a well known layout
					return connectionString;
				}
			}
		}
		return null;
	}



}
