/*
 * Adapts the generic script modifier to Tomcat's catalina script: it sets the line pattern to
 * search for, uses CATALINA_OPTS as the option variable, and starts Java through the script's
 * _RUNJAVA variable.
 */
package com.melsaro.opal.javaprobe.setupModule;

import com.melsaro.opal.javaprobe.resource.IResourceManager;

import java.io.File;

public class TomcatScriptModifier extends ScriptFileModifier {
    final static String scriptName = "catalina";

    public TomcatScriptModifier(File f, File startRelativePathFrom, IResourceManager resourceManager) {
        super(f, startRelativePathFrom, resourceManager);
        patternToLookFor = ".*Execute The Requested Command.*";
        setOptionNameToUse("CATALINA_OPTS");
    }

    @Override
    public String getJavaCmdForJREInstrumente() {
        return varBegin+"_RUNJAVA"+varEnd+" ";
    }
}
