/*
 * Carries property values from an old properties file into a newer one and records the old keys
 * the new file lacks. Values of keys present in both files are copied into the new configuration.
 * The remaining keys, together with any earlier deprecation note, become the comment on a
 * placeholder property, and the result is saved back to the new file.
 */
package com.melsaro.diagnostics.common.upgrade;

import com.melsaro.diagnostics.common.util.collections.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.PropertiesConfigurationLayout;

public class PropertyFileUpgrade {

	private static final String DEPRECATED_PROPERTIES_AS_OF_VERSION = "\n## Deprecated Properties as of version ";
	/**
	 * Key whose layout comment holds the deprecated entries. It is skipped when copying, so it is
	 * never listed as deprecated itself.
	 */
	private static final String DEPRECATED_PLACE_HOLDER = "deprecatedPlaceHolder";

	public static void upgradeFile(String oldFileName, String newFileName, String version) throws Exception {
		
		List<Pair<String, String>> deprecatedProps = new ArrayList<Pair<String, String>>();
		PropertiesConfiguration oldConfig = new PropertiesConfiguration(oldFileName);
		PropertiesConfiguration newConfig = new PropertiesConfiguration(newFileName);
		
		Iterator iterator = oldConfig.getKeys();
		while (iterator.hasNext()) {
			String oldKey = (String) iterator.next();
			
			if (oldKey.equals(DEPRECATED_PLACE_HOLDER)) {
				continue;
			}

			Object oldValue = oldConfig.getProperty(oldKey);

			// If the old key is also in the new file then set the property
			if (newConfig.containsKey(oldKey)) {
				if (oldValue instanceof List) {
					
				}
				newConfig.setProperty(oldKey, oldValue);
			} else {
				// Keys missing from the new file are kept with their value as text, or empty when
				// null.
				deprecatedProps.add(new Pair<String, String>(oldKey, oldValue != null ? oldValue.toString() : ""));
			}
		}
				
		String oldDeprecatedStr = (String) oldConfig.getProperty(DEPRECATED_PLACE_HOLDER);

		// The note is written when there is something new to record or when the old file already
		// had one, so earlier notes are carried forward.
		if ((deprecatedProps.size() > 0) || oldDeprecatedStr != null) {

			StringBuilder deprecatedBuffer = new StringBuilder();

			newConfig.addProperty(DEPRECATED_PLACE_HOLDER, DEPRECATED_PLACE_HOLDER);
						
			if (oldDeprecatedStr != null) {
				PropertiesConfigurationLayout oldLayout = oldConfig.getLayout(); 
				String oldDepComment = oldLayout.getComment(DEPRECATED_PLACE_HOLDER);
				// The old note comes first, so notes accumulate across upgrades with the oldest at
				// the top.
				deprecatedBuffer.append(oldDepComment);
			}
			
			if (deprecatedProps.size() > 0) {
				// For a dropped key a=1, this appends the header ending in the version argument,
				// then a line ##a=1.
				deprecatedBuffer.append(DEPRECATED_PROPERTIES_AS_OF_VERSION+version);
				for (Pair<String, String> propKeyValue : deprecatedProps) {
					deprecatedBuffer.append("\n##");
					deprecatedBuffer.append(propKeyValue.left+"="+propKeyValue.right);
				}			
			}
			PropertiesConfigurationLayout newLayout = newConfig.getLayout();
			newLayout.setComment(DEPRECATED_PLACE_HOLDER, deprecatedBuffer.toString());
		}
		
		// Saves to the file newConfig was loaded from, so newFileName is overwritten.
		newConfig.save();
	}


	
	
	public static void main(String[] args) throws Throwable {
		if (args.length == 3) {
			upgradeFile(args[0], args[1], args[2]);
		} else {
			System.out.println("Syntax: PropertyFileUpgrade.upgradeFile(oldFilename, newFileName, version");
		}

	}

}
