/*
 * Adapts the script modifier to the startWebLogic script, using JAVA_OPTIONS and a START WEBLOGIC
 * line pattern, and adds a WebLogic-only PROBE_OPTS line to the inherited instrumentation.
 */
package com.melsaro.opal.javaprobe.setupModule;

import com.melsaro.opal.javaprobe.resource.IResourceManager;

import java.io.File;
import java.util.ArrayList;

public class WebLogicScriptModifier extends ScriptFileModifier {
    final static String scriptName = "startWebLogic";
    final String sunHandlerOption = " -DUseSunHttpHandler=true";
    final String verifierOption = " -Dweblogic.security.SSL.hostnameVerifier=weblogic.security.utils.SSLWLSWildcardHostnameVerifier";
  
    public WebLogicScriptModifier(File f, File startRelativePathFrom, IResourceManager resourceManager) {
        super(f, startRelativePathFrom, resourceManager);
        patternToLookFor = ".*START WEBLOGIC*";
        setOptionNameToUse("JAVA_OPTIONS");
      
    }

    @Override
    public ArrayList<String> getInstrumentationLines() {
        ArrayList<String> opts = super.getInstrumentationLines();
        // Walks back from the end to the last line that reassigns PROBE_OPTS from itself and
        // inserts after it. The comment is added at i+1 second, which pushes the new setting to
        // i+2 and leaves the comment first. With no such line the list is returned unchanged.
        for (int i=opts.size()-1; i>-1; i--) {
            String line = opts.get(i);
            if (line.matches(".*PROBE_OPTS=.*PROBE_OPTS.*")) {
                opts.add(i+1, setVarCommand + "PROBE_OPTS="+setVarQuote+varBegin+"PROBE_OPTS"+varEnd+sunHandlerOption+setVarQuote);
                opts.add(i+1, comment + "The following option is for WebLogic only");
                break;
            }
        }
        return opts;
    }

}
