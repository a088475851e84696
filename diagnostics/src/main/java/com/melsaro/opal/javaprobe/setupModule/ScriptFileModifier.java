package com.melsaro.opal.javaprobe.setupModule;

import com.melsaro.opal.javaprobe.resource.IResourceManager;
import com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds a start/stop script as a list of lines, adds or strips the agent block in memory, and
 * writes the whole list back only when modifyFile is called.
 */
public class ScriptFileModifier extends FileModifier
{
	/**
	 * Instance variables
	 */
	ArrayList<String> scriptLines;

	String optionNameToUse = "JAVA_OPTS";
	//TODO could change to a four-entry set of Strings based on OS and File types
	//TODO might have to skip certain lines in JBoss
	boolean runOnWindows = true;
	//reassigned in the constructor based on OS
	String varBegin = "%";
	String varEnd = "%";
	String setVarCommand = "set ";
	String setVarQuote = "";
	String pathQuote = "\"";
	/**
	 * Defaults are Windows batch syntax; the constructor swaps them for shell syntax when the
	 * separator is "/".
	 */
	String comment = "rem ";
	
	// common to windows and linux
	static String [] instrumentationBegin = { "Configuring HPE AppPulse Trace Java Agent Start", "Configuring HP AppPulse Trace Java Agent Start"};
	/**
	 * Index-aligned with instrumentationBegin: the begin marker found at index i is paired with
	 * the end marker at the same index. New blocks always use index 0.
	 */
	static String [] instrumentationEnd = { "Configuring HPE AppPulse Trace Java Agent End", "Configuring HP AppPulse Trace Java Agent End"};

	/**
	 * -1 means no begin marker was seen while reading; otherwise it is the index of the first
	 * marker variant that matched.
	 */
	int foundInstrumentationIndex = -1;

	/**
	 * Set when reading the script failed, so the held lines are not written back over it.
	 */
	boolean readFailed = false;
	
	/**
	 * Constructor - builds an instance based on the passed in file
	 * @param script File to read in the contents of for modification
	 */
        public ScriptFileModifier(final File script, final File serverHome, final IResourceManager resourceManager){
		super(script,serverHome, resourceManager);
		
		//is this a windows or *nix script
		//TODO - determine if we need to do any nested checks here
		String separator = File.separator; //easy substitute for determining OS
		//determine OS by file separator
		if (separator.matches("/")) runOnWindows = false;
		// On shell scripts variables are written $NAME with no closing sign and no "set", and the
		// whole value is quoted rather than the path.
		if (runOnWindows == false){
			//set up default reassignments to work on *nix
			varBegin = "$";
			varEnd = "";
			setVarCommand = "";
			comment = "# ";
			setVarQuote = "\"";
			pathQuote = "";
		}
		
		// A read failure is logged and recorded, so scriptLines may be empty or partial but a later
		// write will not replace the file with that content.
		BufferedReader buff = null;
		scriptLines = new ArrayList<String>();
		try
		{
			buff = new BufferedReader(new FileReader(script));
			String line = null;
			
			while( (line=buff.readLine()) != null)
			{
				scriptLines.add(line);
				//look to see if this is a modified file - need to check all possible text
				for (int i = 0; foundInstrumentationIndex == -1 && i < instrumentationBegin.length; i++ ) {
					if (line.indexOf(instrumentationBegin[i]) != -1) {
						foundInstrumentationIndex = i; //will throw us out of the loop
					}
				}
			}

		}catch(IOException ioex){
                    readFailed = true;
                    SetupUtilities.logMessage(resourceManager.getString("log_error.heading"), ioex.toString() + ": " + SetupUtilities.getStackTrace(ioex));
		}finally{
			try{
				//close the reader
				if (buff != null)
					buff.close();
			}catch(IOException ex){
                            SetupUtilities.logMessage(resourceManager.getString("log_error.heading"), ex.toString() + ": " + SetupUtilities.getStackTrace(ex));
			}
		}
	}

	
	@Override
	protected boolean writeToFile(File writeInFile) {
		boolean result = false;
		if (readFailed) return false;
		BufferedWriter out = null;
		try
		{
			// FileWriter truncates the target first; if writing fails partway the file is left
			// shortened and the method returns false.
			out = new BufferedWriter(new FileWriter(writeInFile));
			for(String line : scriptLines)
			{
				out.write(line);
				out.newLine();
			}
			result = true;
		}
		catch (Exception e)
		{	
                    SetupUtilities.logMessage(resourceManager.getString("log_error.heading"), e.toString() + ": " + SetupUtilities.getStackTrace(e));
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch(IOException ioe)
			{
                            SetupUtilities.logMessage(resourceManager.getString("log_error.heading"), ioe.toString() + ": " + SetupUtilities.getStackTrace(ioe));
			}
		}

        return result;
	}
	
	@Override
	public boolean modifyFile(){
        // Writes back to the file that was read, so all edits made so far are applied at once.
        return writeToFile(fileToModify);
	}
	
	/**
	 * Inserts the instrumentation lines after the first line matching the pattern
	 */
	@Override 
	public boolean insertInstrumentation(){
		//remove instrumentation first just in case
		boolean result = false;
		// Removal runs first so that repeated inserts replace the block rather than stacking
		// copies of it.
		removeInstrumentation();
		//where we insert the instrumentation
		int insertAtLine = probeOptionsInsertionPoint();
		if (insertAtLine < 0) return false; //Did not find the insertion point
		ArrayList<String> instrumentationLines = getInstrumentationLines();
		int numberOfLinesToAdd = instrumentationLines.size();
		if (numberOfLinesToAdd == 0) return false; //No lines to add
                
        //Traverse from last item to first
        for (int i = 1; i <= numberOfLinesToAdd; i++){
            String addline = instrumentationLines.get(numberOfLinesToAdd - i);
            scriptLines.add(insertAtLine, addline);
            result = true;
        }
		return result;
	}
	/**
	 * Checks to see if the file is already modified
	 */
	@Override
	public boolean isFileModified() {
		// For now use what was set in constructor which does a scan for the instrumentation comments
		if (foundInstrumentationIndex != -1){
			return true;
		}
		return false;
	}
	
	/**
	 * Removes the instrumentation
	 */
	@Override
	public boolean removeInstrumentation(){
		//does standard regex look & removal based on a super class's patterns
		boolean result = super.removeInstrumentation();
		// The marker search only runs when the regex removal did nothing and a begin marker was
		// seen while reading.
		if (result == false && foundInstrumentationIndex != -1){
			//if we could not match on regex (which would happen if someone hand wrote the script
			//our search through the file failed
			//now try to look for our standard comments
			int startLine = -1;
			int endLine = -1;
			for(int i = 0; i < scriptLines.size(); i++)
			{
				String line = scriptLines.get(i);
				// The last begin and last end markers in the file win, since later matches
				// overwrite earlier ones.
				if(line.indexOf(instrumentationBegin[foundInstrumentationIndex]) != -1){
					startLine = i;
				}
				else if(line.indexOf(instrumentationEnd[foundInstrumentationIndex]) != -1){
					endLine = i;
				}
			}
		
			// A block is removed only if both markers exist and the begin line is above the end
			// line.
			if(startLine != -1 && endLine != -1 && startLine < endLine)
			{
				for(int i = startLine; i <= endLine; i++){
					// Removing at startLine each time shifts the next line down into that slot.
					// For lines 4 to 7, index 4 is removed four times.
					scriptLines.remove(startLine);
				}
				result = true;
			}
		}
		return result;
	}
        /**
         * Get java command to be used in JRE
         * @return the java command variable followed by a space
         */
        public String getJavaCmdForJREInstrumente(){
            // Yields %JAVA% followed by a space on Windows and $JAVA followed by a space
            // elsewhere.
            return varBegin+"JAVA"+varEnd+" ";
        }
        
        public String getOptionNameToUse() {
            return this.optionNameToUse;
        }

        public void setOptionNameToUse(String optionNameToUse) {
            this.optionNameToUse = optionNameToUse;
        }

        public boolean isStackato() {
            return isStackato;
        }

        public void setStackato(boolean isStackato) {
            this.isStackato = isStackato;
        }
	
	/**
	 * Returns a list of Strings that would be needed to add this
	 * Java Agent module instrumentation into a script file (bat/sh)
	 * @return String list of instrumentation lines
	 */
	@Override
	public ArrayList<String> getInstrumentationLines(){
		ArrayList<String> options = new ArrayList<String>();
		// Create comment
		options.add(comment + instrumentationBegin[0] + ". Modified on " + new Date());
                if(isStackato){
                    // Here diagHome is written without pathQuote, unlike the non-Stackato branch.
                    options.add(setVarCommand + "AGENT_HOME=" + setVarQuote + diagHome + setVarQuote);          
                    // Inject the agent, and set the config override.
                    options.add(setVarCommand + "PROBE_OPTS=" + setVarQuote + varBegin + "PROBE_OPTS" + varEnd + " -javaagent:$STACKATO_APP_ROOT/AppPulseJavaAgent/lib/probeagent.jar" + setVarQuote);
                    options.add(comment + "Following line is for server running in Stackato. Comment it out if it is not.");
                    options.add(setVarCommand + "PROBE_OPTS=" + setVarQuote + varBegin + "PROBE_OPTS" + varEnd + " -Ddiag.config.override=stackato" + setVarQuote);
                }else{
                    options.add(setVarCommand + "AGENT_HOME=" + setVarQuote + pathQuote + diagHome + pathQuote + setVarQuote);
                    // On Windows this produces set PROBE_OPTS=%PROBE_OPTS%
                    // -javaagent:%AGENT_HOME%\lib\probeagent.jar and on shell scripts
                    // PROBE_OPTS="$PROBE_OPTS -javaagent:$AGENT_HOME/lib/probeagent.jar".
                    options.add(setVarCommand + "PROBE_OPTS=" + setVarQuote + varBegin + "PROBE_OPTS" + varEnd + " -javaagent:" + varBegin + "AGENT_HOME" + varEnd + File.separator + "lib"+ File.separator + "probeagent.jar" + setVarQuote);
                }
		// Appends PROBE_OPTS to the existing value of the chosen option variable, for example
		// JAVA_OPTS=$JAVA_OPTS $PROBE_OPTS.
		options.add(setVarCommand + optionNameToUse + "=" + setVarQuote + varBegin + optionNameToUse + varEnd + " " + varBegin + "PROBE_OPTS" + varEnd + setVarQuote);
		// The end marker carries no date, so removal can match it by plain substring.
		options.add(comment + instrumentationEnd[0]);
		return options;
	}
	
	/**
	 * utility method that figures out at what line to insert the instrumentation
	 * @return the line after the first match of the pattern, or -1 if none matched
	 */
	public int probeOptionsInsertionPoint(){
		boolean terminateFound = false;
		int result = -1;
		
		for(int i = 0; i < scriptLines.size(); i++)
		{
			String line = scriptLines.get(i);
			if(line.matches(patternToLookFor) == true && terminateFound == false)
			{
				terminateFound = true;
				// Returns the index after the match, so the block goes below that line. A match on
				// the last line gives size(), which appends the block at the end.
				result = i + 1;
			}
		}
				
		return result;
	}
}
