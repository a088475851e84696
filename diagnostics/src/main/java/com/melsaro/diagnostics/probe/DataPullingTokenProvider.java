/*
 * Supplies a token made of the construction time in milliseconds and a counter, such as "T:0".
 * replaceToken raises the counter and rebuilds the token, giving "T:1", and both public methods
 * lock on the instance.
 */
package com.melsaro.diagnostics.probe;

import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.logging.Loggers;

public class DataPullingTokenProvider extends AbstractModuleObject {

	private final long processId = System.currentTimeMillis();
	
	private int tokenId;
	
	private String token;

	public DataPullingTokenProvider(){
		// Building the token here means getCurrentToken never returns null.
		deriveToken();
	}
	
	private void deriveToken(){
		token = processId + ":" + tokenId;
	}
	
	public synchronized String getCurrentToken(){
		return token;
	}
	
	public synchronized String replaceToken(){
		// 5 is the debug level
		if(Loggers.DATAIN.isEnabledFor(5)){
			Loggers.DATAIN.debug("Replacing server token " + tokenId);
		}
		tokenId++;
		deriveToken();
		return token;
	}
	
}
