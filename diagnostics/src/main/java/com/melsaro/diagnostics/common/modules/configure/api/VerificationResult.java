/*
 * Verification outcome; unlike validation, the no-argument constructor means failed, with no
 * reason.
 */
package com.melsaro.diagnostics.common.modules.configure.api;

public class VerificationResult extends Result {

	public VerificationResult() {
		this( false, null );
	}	

	public VerificationResult( boolean result, String reason ) {
	    super( result, reason);
	}
}
