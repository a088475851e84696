package com.melsaro.opal.capture.proxy;

import com.melsaro.opal.capture.api.IMethodSignature;
import com.melsaro.opal.capture.api.ISnippetFields;

////////////////////////////////////////////////////////////////////////////////////////////////
//
//			IMethodCapture
//
// this interface mediates between le context agent and our capture code
////////////////////////////////////////////////////////////////////////////////////////////////
public interface IMethodCapture {
	//
	//  INVOCATION RELATED
	//
	public Object beforeInvocation(IMethodSignature methodSig, Object instance,
		String methodDesc, Location location);
	/**
	 * Like the form above, but the thread context is passed in instead of looked up.
	 */
	public Object beforeInvocation(IMethodSignature methodSig, Object instance,
	                               String methodDesc, Location location, IThreadLocalContext context);
	/**
	 * Receives the object returned by beforeInvocation, cast to snippet fields, along with the
	 * call outcome.
	 */
	public void afterInvocation(ISnippetFields tagField, Object instance, Object returnValue, Throwable thrownError);
	//
	//  TAG RELATED
	//
	public void discover(Location location, String leakyClass, String classHash);
	/**
	 * Reports whether application discovery has already happened.
	 */
	public boolean applicationDiscovered();
	public void discover(String componentName, Location location);
	public void exception(Location location, String componentName, String exceptedClass, String classHash);
	
	public void log(IThreadLocalContext context, Location location, String logger, String level, String message, Throwable thrown, String snippetString);
}
/* end IMethodCapture */
