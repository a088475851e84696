/*
 * Adapts ScriptFileModifier to one application server's startup script. The constructor sets the
 * regex of lines to look for. It also scans the lines already read by the parent, and when one
 * mentions JAVA or java together with PROCESS_CONTROLLER_JAVA_OPTS, it switches the options
 * variable to that name. getInstrumentationLines adds one extra option chosen by the major
 * version. That version defaults to 6 and can be changed with setJbossMajorVersion before lines
 * are generated.
 */
package com.melsaro.opal.javaprobe.setupModule;

import com.melsaro.opal.javaprobe.resource.IResourceManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Script File Modifier specifically for JBoss server.
 */
public class JBossScriptModifier extends ScriptFileModifier {
    String  tomcatHome = "C:/TomCat_all/apache-tomcat-7.0.42";
    final String scriptName = "catalina.bat";
    File foundSrciptFile = null;
    /**
     * Added only when the major version is exactly 6.
     */
    final String v6Option = " -Djava.util.logging.manager=org.jboss.logmanager.LogManager";
    /**
     * Added for any major version above 6; versions below 6 get no extra option.
     */
    final String v7Option =
                    " -Djboss.modules.system.pkgs=org.jboss.byteman,com.melsaro.opal";
    int jbossMajorVersion = 6;

    String otherOptName = "PROCESS_CONTROLLER_JAVA_OPTS";

    public JBossScriptModifier(File f, File startRelativePathFrom,
                               IResourceManager resourceManager) {
        super(f, startRelativePathFrom, resourceManager);

        // Initialize the pattern to look for
        patternToLookFor = "((set\\s+)|(\\s*))JBOSS_ENDORSED_DIRS=.*" +
                            "lib((/)|(\\\\))endorsed(()|(\"))|" +
                            "(.*Display our environment.*)|" +
                            "(.*JBoss Bootstrap Environment.*)";

        // see which option is being used
        for(String line : scriptLines) {
            // Looking for a lines like the following:
            // if "%PROCESS_CONTROLLER_JAVA_OPTS%" == "" set PROCESS_CONTROLLER_JAVA_OPTS=%JAVA_OPTS%
            if(line.matches(".*(JAVA|java).*" + otherOptName + ".*")) {
                // The first matching line decides, and the loop stops there.
                setOptionNameToUse(otherOptName);
                break;
            }
        }
    }

    //Apply different options depend on the jboss major version
    @Override
    public ArrayList<String> getInstrumentationLines() {
        ArrayList<String> opts = super.getInstrumentationLines();

        String jbossOnlyOption = "";
        if(jbossMajorVersion == 6) {
            jbossOnlyOption = v6Option;
        } else if (jbossMajorVersion > 6) {
            jbossOnlyOption = v7Option;
        }
        // Versions below 6 leave the option empty and get the parent's lines unchanged.
        if(jbossOnlyOption.length() ==0) {
            return opts;
        }

        // find the last PROBE_OPTS line and insert the JBoss lines after it
        for(int i=opts.size() - 1; i>-1; i--){
            String line = opts.get(i);
            if(line.matches(".*PROBE_OPTS=.*PROBE_OPTS.*")) {
                // insert the jboss only option
                opts.add(i+1,
                         setVarCommand + "PROBE_OPTS=" + setVarQuote +
                                         varBegin + "PROBE_OPTS" + varEnd + jbossOnlyOption +
                                         setVarQuote );
                // Inserting twice at i+1 puts this comment line first and the option line after
                // it, both directly below the match. Example: a match at index 4 gives the comment
                // at 5 and the option at 6.
                opts.add(i+1, comment +
                        "The following option is for JBoss version " + jbossMajorVersion + " only");

                break;
            }
        }
        return  opts;
    }

    @Override
    public String getJavaCmdForJREInstrumente() {
        // Uses the script's own JAVA variable, wrapped in the script's variable delimiters and
        // followed by a space.
        return varBegin + "JAVA" + varEnd + " ";
    }

    public int getJbossMajorVersion() {
        return jbossMajorVersion;
    }

    public void setJbossMajorVersion(int jbossMajorVersion) {
        this.jbossMajorVersion = jbossMajorVersion;
    }
}
