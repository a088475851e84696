/*
 * Holds properties for a static image component and requires a non-empty imageName at
 * construction.
 */
package com.melsaro.diagnostics.client.component.properties;

import java.util.HashMap;

public class StaticImageComponentProperties extends ComponentProperties {
	public static final String IMAGE_NAME_KEY = "imageName";
	  public StaticImageComponentProperties(HashMap<String,String> iniProperties) {
	    super(iniProperties);
	    // Taken from the input map as passed; a null or zero-length name throws
	    // IllegalArgumentException.
	    String imageName = iniProperties.get(IMAGE_NAME_KEY);
	    if (null == imageName || imageName.length() == 0) {
	      throw new IllegalArgumentException("Staic image component properties require specification for property " +
	                                         IMAGE_NAME_KEY);
	    }
	  }

	  protected String getMetaName() {
	    return "StaticImage";
	  }
}
