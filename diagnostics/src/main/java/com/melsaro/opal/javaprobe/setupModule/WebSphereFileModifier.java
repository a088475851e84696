/*
 * Instruments a WebSphere XML configuration by editing the genericJvmArguments attribute under
 * processDefinitions/jvmEntries of the root element. The constructor locates that attribute.
 * insertInstrumentation first clears earlier probe options through removeInstrumentation, then
 * appends the instrumentation lines, space-separated, to the attribute value. isFileModified
 * reports whether the value contains -javaagent. The added -Xshareclasses option is also listed in
 * getInstrumentationPatterns, so the token-filtering removal strips it again.
 */
package com.melsaro.opal.javaprobe.setupModule;

import com.melsaro.opal.javaprobe.resource.IResourceManager;
import com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities;

import java.io.File;
import java.util.ArrayList;

import org.jdom.Attribute;

public class WebSphereFileModifier extends XMLFileModifier{

    Attribute jvmArgsAttr = null;
    private final String SHARED_CLASSES_PATTERN = "-Xshareclasses";
  private final String JAVA_SECURITY_PROPERTIES = "-Djava.security.properties";

    public WebSphereFileModifier(File scriptFile, File startRelativePathFrom, IResourceManager resourceManager) {
        super(scriptFile, startRelativePathFrom, resourceManager);
        this.patternToLookFor = "-javaagent";
        // If an element on the path is missing, the exception is logged and jvmArgsAttr stays
        // null; a missing attribute also leaves it null. In both cases insertInstrumentation and
        // isFileModified return false.
        if (xmlDoc != null) {
            try {
                jvmArgsAttr = xmlDoc.getRootElement()
                        .getChild("processDefinitions")
                        .getChild("jvmEntries")
                        .getAttribute("genericJvmArguments");
            } catch (Exception e) {
                SetupUtilities.logMessage(resourceManager.getString("log_error.heading"), 
                        "Exception while parsing " + fileToModify + ": " + e.toString() + ": " + SetupUtilities.getStackTrace(e));
            }
        }
    }
  
    @Override
    public boolean insertInstrumentation() {
        if (jvmArgsAttr == null) {
            return false;
        }
         // Removal must succeed before anything is appended, so options are not added twice; a
         // false result logs a message and aborts.
         boolean tryToModify = removeInstrumentation();
        if (!tryToModify) {
        
          SetupUtilities.logMessage(resourceManager.getString("auto.deploy.module.name"), "WebSphere configuration file has already being modified to run HPE AppPulse Trace before. Please manually remove HPE AppPulse Trace option from WebSphere administration console ");
          return false;
        }
        ArrayList<String> instrumentationLines = getInstrumentationLines();
        // The size is only an initial capacity; the builder grows as lines are appended.
        StringBuilder sb = new StringBuilder(instrumentationLines.size());
        for(String line : instrumentationLines) {
            sb.append(line).append(" ");
        }

        try {
            // A value of "-Xmx512m" with lines {"a", "b"} becomes "-Xmx512m a b"; trim removes the
            // leading space left when the value was empty and the trailing space after the last
            // line.
            jvmArgsAttr.setValue(jvmArgsAttr.getValue().concat(" ").concat(sb.toString()).trim());
            return true;
        } catch (Exception e) {
            SetupUtilities.logMessage(resourceManager.getString("log_error.heading"), 
                    "Exception while editing " + fileToModify + ": " + e.toString() + ": " + SetupUtilities.getStackTrace(e));
        }

        return false;
    }

    @Override
    public ArrayList<String> getInstrumentationLines(){
      ArrayList<String> probeOptionsLines =  super.getInstrumentationLines();
      probeOptionsLines.add(SHARED_CLASSES_PATTERN+":none");  
      // The properties path is built under diagHome with the platform separator.
      probeOptionsLines.add(JAVA_SECURITY_PROPERTIES+"="+diagHome+File.separator+"etc"+File.separator+"ibm.default.java.security");
          
      return probeOptionsLines;
    }
  
    @Override
    public boolean isFileModified() {
        if (jvmArgsAttr == null) {
            return false;
        }
        try {
            return jvmArgsAttr.getValue().contains(patternToLookFor);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean removeInstrumentation(){
      // When the inherited removal reports false, falls back to filtering the space-separated
      // tokens of the attribute value.
      boolean result = super.removeInstrumentation();
      if(!result){
        try {
          ArrayList<String> lstPatterns = getInstrumentationPatterns();
          String jvmArgsConnected = jvmArgsAttr.getValue();
          String jvmArgs[] = jvmArgsConnected.split(" ");
          ArrayList<String> jvmArgsUpdated = new ArrayList<String>();
          for(String arg : jvmArgs)
          {
            boolean patternFound = false;
            // A token is dropped if it contains any pattern as a substring: with -Xshareclasses in
            // the list, "-Xmx512m -Xshareclasses:none" becomes "-Xmx512m".
            for(int i=0; i<lstPatterns.size() && !patternFound; i++){
              if(arg.contains(lstPatterns.get(i))){
                patternFound = true;
              }
            }
            if(!patternFound){
              jvmArgsUpdated.add(arg);
            }
          }
          StringBuilder sb = new StringBuilder();
           for(String arg : jvmArgsUpdated) {
            sb.append(arg).append(" ");
          }
      
          jvmArgsAttr.setValue(sb.toString().trim());
          result = true;
        }
        catch(Exception exc){
          // Any failure, including a null jvmArgsAttr, returns false.
          result = false;
        }
      }     
        return result;
    }
  
  @Override
      protected ArrayList<String> getInstrumentationPatterns()
  {
    ArrayList lst =  super.getInstrumentationPatterns();
    lst.add(SHARED_CLASSES_PATTERN);
    return lst;
  }
   
}
