package com.melsaro.opal.capture.api;

/** 
 * This interface exposes the API used by the snippets to access invocation data
 * such as instrumented method arguments and metrics.
 * 
 * A 'special' field is any field specialized by a Snippet. Its name and type
 * does not have to match directly to a field in the corresponding instrumented
 * class -- see the Snippets documentation.
 * 
 * NOTE: ALL METHODS MUST RUN VERY QUICKLY!! NO RPC CALLS OR OTHER TIME
 * CONSUMING TYPES OF OPERATIONS!
 */
public interface IMethodSignature extends IReusable, ISnippetFields {

	/** The package name for 'Gen' impls. */
    public static final String PACKAGE_NAME			= "com.melsaro.opal.capture.gen";
	/** The package name for 'Gen' impls specified using JVM format. */
    public static final String PACKAGE_SIGNATURE	= PACKAGE_NAME.replace('.', '/');


    //====================================================================
    // API for Snippet.onMethodEnter / Snippet.onMethodExit / Snippet.onInvocation
    //====================================================================

	/**
	 * Returns the number of arguments to the instrumented method.
	 * 
	 * @return the number of arguments to the instrumented method.
	 */
	public int getArgCount();

	/**
	 * Returns the argument of the instrumented method at the specified index.
	 *
	 * @param index The index of the argument as specified in the method 
	 *        signature.
	 *
	 * @return the argument of the method at the specified index.
	 *
	 * @see #getArgCount() 
	 */
    public Object getArg(int index);

	/**
	 * Sets the argument of the instrumented method at the specified index.
	 * 
	 * @param index The index of the argument as specified in the method 
	 *        signature.
	 *
	 * @param value The new value of the argument of the method at the 
	 *        specified index.
	 *
	 * @throws ClassCastException if the type of the argument is not an Object.
	 */
	public void setArg(int index, Object value);

	/**
	 * Returns an Object array containing all the arguments of the instrumented
	 * method.
	 * 
	 * @return all the arguments of the instrumented method.
	 */
	public Object[] getArgs();

	/**
	 * Returns the Class of the argument specified.
	 *
	 * @return Class specifying the class of the argument.
	 */
    public Class<?> getSignature(int index);

}
