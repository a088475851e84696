/*
 * Reads and writes the Windows Registry by building reg.exe QUERY and ADD command lines from a
 * root name and key path, running each through Runtime.exec and parsing its standard output as
 * text. Every call goes through accessRegistry, which returns null on an exception or when the
 * output starts with ERROR; callers turn that into an empty array, null or false. Multi-string
 * values travel as one string joined with STRING_ARRAY_SEPARATOR, which is passed to reg.exe on
 * both reads and writes.
 */
package com.melsaro.opal.javaprobe.setupModule.serviceInstrumenter;

import com.melsaro.opal.javaprobe.setupModule.serviceInstrumenter.TomcatServiceMonitorResources.REG_ROOT;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

/**
 * Implementation of {@link TomcatRegistryAccessor} that uses internal WIndows process (reg.exe) to access the Windows Registry.
 * 
 *
 */
public class ProcessTomcatRegistryAccessor extends TomcatRegistryAccessor {

	private static final String REG_COMMAND_NAME = "reg.exe";
	private static final String REG_QUERY_ACTION = "QUERY";
	private static final String REG_UPDATE_ACTION = "ADD";
	private static final String ERROR = "ERROR";
	private static final String SPACE = " ";
	private static final String SEPARATOR = "\\";
	private static final String DOUBLE_QUOTE = "\"";
	private static final String STRING_VALUE = "REG_SZ";
	private static final String STRING_ARRAY_VALUE = "REG_MULTI_SZ";
	/**
	 * Joins and splits REG_MULTI_SZ items; it must be the same character on write (/s) and read
	 * (/se), or stored items would not split back apart.
	 */
	private static final char STRING_ARRAY_SEPARATOR = (char)35;
	
	/**
	 * Constructor.
	 * @throws Exception throws an exception is unable to determin the registry key suffix (32/64bit)
	 */
	public ProcessTomcatRegistryAccessor() throws Exception {
			super();
	}
		
	@Override
	protected String[] registryGetStringArray(REG_ROOT rt, String key, String name) {
		String fullRegKey = rt.getValue() + SEPARATOR + key;
		String result = getRegistryValue(fullRegKey,name,STRING_ARRAY_VALUE);
		
		// null means the query failed or its output held no REG_MULTI_SZ marker, so callers get an
		// empty array instead of null.
		if (result==null)
			return new String[0];
		return result.split(String.valueOf(STRING_ARRAY_SEPARATOR));
	}

	@Override
	protected boolean registrySetStringArray(REG_ROOT rt, String regKey,
			String regName, String[] valuesToSet) {
		if(valuesToSet==null){
			return false;
		}
		
		StringBuilder sb = new StringBuilder();
		for (String valueToAdd : valuesToSet) {
			// Each item is quoted and followed by the separator, so [a, b] becomes
			// "a"<sep>"b"<sep> with a trailing separator; an empty array gives empty data.
			sb.append(DOUBLE_QUOTE).
			append(valueToAdd).
			append(DOUBLE_QUOTE).
			append(STRING_ARRAY_SEPARATOR);
		}
		
		String fullRegKey = rt.getValue() + SEPARATOR + regKey;
		
		return setRegistryValue(fullRegKey, regName, STRING_ARRAY_VALUE, sb.toString());
		
	}
	
	private boolean setRegistryValue(String fullRegKey, String regName,
			String regType, String regValue) {
		
		// /f overwrites an existing value without a confirmation prompt, which a process with no
		// console input needs.
		String command = REG_COMMAND_NAME + SPACE + 
		REG_UPDATE_ACTION + SPACE +
		DOUBLE_QUOTE +
		fullRegKey + 
		DOUBLE_QUOTE +
		" /v " +regName+
		" /t "+ regType +
		" /d " + regValue +
		" /s "+ STRING_ARRAY_SEPARATOR +
		" /f";
		
		String result = accessRegistry(command);
		if(!succeedRegAccess(result)){
			return false;
		}
		
		return true;
	}

	@Override
	protected String registryGetStringValue(REG_ROOT rt, String regKey,
			String regValue) {
		String fullRegKey = rt.getValue() + SEPARATOR + regKey;
		
		return getRegistryValue(fullRegKey,regValue,STRING_VALUE);
	}

	@Override
	protected String[] registryGetSubKeys(REG_ROOT rt, String key) {
		String regKey = rt.getValue() + SEPARATOR + key;
		String command = REG_COMMAND_NAME + SPACE + REG_QUERY_ACTION + SPACE + DOUBLE_QUOTE + regKey + DOUBLE_QUOTE;
		
		String result = accessRegistry(command);
		if(!succeedRegAccess(result))
			return new String[0];
		
		// Each output line is cut to the text after its last backslash, so a line ending in
		// \Procrun 2.0\Tomcat9 yields Tomcat9; blank lines yield empty strings, which
		// getAllServices drops through isTomcatService.
		String[] splitted = result.split("\r\n");
		for (int i = 0; i < splitted.length; i++) {
			splitted[i] = splitted[i].substring(splitted[i].lastIndexOf("\\")+1).trim().intern();
		}
		
		return splitted;
	}
	
	private String getRegistryValue(String regKey, String regValue,
			String resultType) {
		String command = REG_COMMAND_NAME + SPACE + REG_QUERY_ACTION + SPACE + DOUBLE_QUOTE + regKey + DOUBLE_QUOTE +
		" /v " +regValue+ " /se "+ STRING_ARRAY_SEPARATOR;
		String result = accessRegistry(command);
		if(!succeedRegAccess(result))
			return null;//in case value is not exist or any other issue
		
		// The value follows the type name on its output line, so "Class    REG_SZ
		// org.apache.catalina.startup.Bootstrap" yields the class name after trimming.
		int position = result.indexOf(resultType);
		if(position==-1)
			return null;
			
		return result.substring(position+resultType.length()).trim().intern();
	}

	private boolean succeedRegAccess(String result) {
		if(result== null || result.startsWith(ERROR)){
			return false;
		}
		return true;
	}

	private String accessRegistry(String command) {
		try {
			Process process = Runtime.getRuntime().exec(command);
			//drain the process output on a separate thread so the process does not block
	        StreamReader reader = new StreamReader(process.getInputStream());
	        reader.start();
	        process.waitFor();
	        reader.join();
	        String result = reader.getResult();
	        if(!result.startsWith(ERROR))
	        	return result;
		
		} catch (IOException e) {
			
		} catch (InterruptedException e) {
			
		} catch (Exception e) {
			//just return null, no need in the exception
		}
		
		return null;
	}
	
	static class StreamReader extends Thread
	{
	        private InputStream is;
	        private StringWriter sw;
	        
	        StreamReader(InputStream is){
	        	this.is = is;
	        	sw = new StringWriter();
	        }
	        
	        @Override
	    	public void run(){
	            try
	            {
	                int c;
	                while ((c = is.read()) != -1)
	                    sw.write(c);
	            }
	            catch (IOException e){
	                //no need to deal with exceptions
	            }
	        }
	        
	        String getResult(){
	            return sw.toString();
	        }
	}
}
