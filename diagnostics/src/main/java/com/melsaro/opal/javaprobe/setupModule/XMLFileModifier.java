package com.melsaro.opal.javaprobe.setupModule;

import com.melsaro.opal.javaprobe.resource.IResourceManager;
import com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Parses the target file once at construction and writes the in-memory document back out on
 * modifyFile. Subclasses change xmlDoc before that write happens.
 */
public abstract class XMLFileModifier extends FileModifier {
	Document xmlDoc = null;

	private final String BOOTCLASSPATH_PATTERN = "-Xbootclasspath/p";
	private final String JAVAAGENT_PATTERN = "-javaagent";
	private final String PROBE_ID_PATTERN = "-Dprobe.agent.name";
	
	/**
	 * This constructor instantiate a new FileModifier Object. It also builds an XML document from the target file.
	 * 
	 * @param targetFile
	 * @param diagHomeDir
	 */
	public XMLFileModifier(File targetFile,File diagHomeDir,IResourceManager resourceManager) {
		super(targetFile, diagHomeDir,resourceManager);

		SAXBuilder builder = new SAXBuilder();

		try {
			// On a parse or read failure the error is only printed and xmlDoc stays null. A later
			// writeToFile then has no document to output.
			xmlDoc = builder.build(targetFile);
		} catch (JDOMException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		}
	}
	
	/**
	 * This method call the {@link XMLFileModifier#writeToFile(File)} method to modify the XML file.
	 * 
	 * @return true if the file was written, false otherwise
	 */
	@Override
	public boolean modifyFile() {
		return writeToFile(fileToModify);
	}

	/**
	 * this method save the XML document in the specified file.
	 * @param file
	 * @return
	 */
	@Override
	protected boolean writeToFile(File file) {
		XMLOutputter xmlOutput = new XMLOutputter();
		xmlOutput.setFormat(Format.getPrettyFormat());

		if (xmlDoc == null) {
			SetupUtilities.logMessage(resourceManager.getString("log_error.heading"), "No XML document was loaded, cannot write file " + file);
			return false;
		}

		try {
			// The FileWriter is truncated when it opens, so the old file content is gone even if
			// output fails part way through.
			xmlOutput.output(xmlDoc, new FileWriter(file));
		} catch (IOException e) {
			SetupUtilities.logMessage(resourceManager.getString("log_error.heading"), "Exception while writing file " + file + ": " + e.toString() + ": " + SetupUtilities.getStackTrace(e));
			return false;
		}
		return true;
	}

	/**
	 * This method returns the java agent line that the instrumentation process needs to add.
	 * 
	 * @return ArrayList of the instrumentation line.
	 */
	@Override
	public ArrayList<String> getInstrumentationLines() {
		ArrayList<String> instrumentationLines = new ArrayList<String>();
		// Builds a path of the form diagHome\lib\probeagent.jar, using the platform separator.
		instrumentationLines.add("-javaagent:" + diagHome + File.separator + "lib" + File.separator + "probeagent.jar");
		return instrumentationLines;
	}
	
	/**
	 * This method returns the patterns to look for when checking if a java process is instrumented already or not.
	 * It contains the {@link XMLFileModifier#JAVAAGENT_PATTERN}.
	 * 
	 * @return An ArrayList with the patterns to look for
	 */
	protected ArrayList<String> getInstrumentationPatterns(){
		ArrayList<String> lst = new ArrayList<String>();
		lst.add(JAVAAGENT_PATTERN);
		return lst;
		
	}

}
