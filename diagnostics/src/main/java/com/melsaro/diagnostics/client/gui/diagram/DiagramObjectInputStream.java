/*
 * Deserializes diagram objects whose stored class names carry package prefixes that do not match
 * this code's packages, by rewriting the prefix before the class is loaded. Names with no matching
 * prefix fall back to the standard ObjectInputStream resolution.
 */
package com.melsaro.diagnostics.client.gui.diagram;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class DiagramObjectInputStream extends ObjectInputStream {
    /**
     * Each row pairs a prefix with its replacement. Rows are tried in order and the first matching
     * prefix decides.
     */
    private final String[][] TO_REPLACE = {
    		{"com.performant.godel.gui.properties", "com.melsaro.diagnostics.client.gui.diagram.properties"},
    		{"com.performant.properties", "com.melsaro.diagnostics.client.gui.diagram.properties"},
    		{"com.performant.godel.gui.pcomponent.graph", "com.melsaro.diagnostics.client.gui.diagram"},
    		{"com.performant.godel.diagram", "com.melsaro.diagnostics.client.gui.diagram"}
    };
    
    public DiagramObjectInputStream(InputStream in) 
    	throws IOException 
    {
    	super(in);
    }

    protected Class resolveClass(ObjectStreamClass desc) 
    	throws IOException, ClassNotFoundException 
    {
    	Class ret = null;
    	String className = desc.getName();

    	for (int i=0; i<TO_REPLACE.length; i++) {
    		ret = _replace(className, TO_REPLACE[i][0], TO_REPLACE[i][1]);
    		if (ret != null) { return ret; }
    	}
    	 	
    	// This prefix is split: names containing AbstractPropertyListener map to one target
    	// package, and every other name under it maps to another.
    	if (className.startsWith("com.performant.godel.gui.api")) {
    		if (className.indexOf("AbstractPropertyListener")!=-1) {
    			ret = _replace(className, "com.performant.godel.gui.api", "com.melsaro.opal.common.gui.diagram.properties.api");
    		} else {
    			ret = _replace(className, "com.performant.godel.gui.api", "com.melsaro.opal.common.gui.diagram.api");
    		}
    		if (ret != null) { return ret; }
    	}
    	
    	return super.resolveClass(desc);
    }
    
    /**
     * Returns null when the name lacks the prefix. Otherwise it loads the rewritten name with
     * Class.forName, so a missing target class throws ClassNotFoundException instead of falling
     * back to super.resolveClass.
     */
    private Class _replace(String name, String toReplace, String replaceWith) 
    		throws ClassNotFoundException {
    	if (name.startsWith(toReplace)) {
    		String subName = name.substring(toReplace.length());
    		return Class.forName(replaceWith + subName);
    	}
    	return null;
    }
}
