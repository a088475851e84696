/*
 * Holds querying properties for table components, which must also carry a currentColumns entry.
 */
package com.melsaro.diagnostics.client.component.properties;

import java.util.HashMap;

public class TableComponentProperties extends QueryingComponentProperties {
	public static final String CURRENT_COLUMNS_KEY = "currentColumns";
	  public static final String SHOW_DISPLAY_NAME_KEY = "showDisplayName";

	  public TableComponentProperties(HashMap<String,String> iniProperties) {
	    super(iniProperties);

	    // check for required properties
	    if (getProperty(CURRENT_COLUMNS_KEY) == null) {
	      // Only a null from getProperty is rejected; unlike the queryType check, no length test
	      // is made here.
	      throw new IllegalArgumentException("Component properties require specification for property: " + CURRENT_COLUMNS_KEY);
	    }
	  }

	  protected String getMetaName() {
	    return "Table";
	  }
}
