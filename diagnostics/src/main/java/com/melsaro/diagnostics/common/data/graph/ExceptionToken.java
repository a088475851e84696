package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.ExceptionStackTraceFormatter;

/**
 * Wraps a throwable and fills in its stack trace text, detail and message on first request, then
 * reuses them.
 */
public class ExceptionToken extends AbstractExceptionToken
{
	/** The pointer to the original exception */
	private Throwable exception;
	/** The stack trace for this exception, as a String */
	private String exceptionStackTrace;
	/** The detailed exception using the throwable's toString() method */
	private String exceptionToString;
	/** The message method from the throwable */
	private String exceptionMessage;
	/** Capture flag set by the filter for this exception */
	private boolean toCapture ;
	private boolean collectingStackTrace;
	
	public ExceptionToken(Throwable t, boolean notFiltered, boolean withStackTrace)
	{
		super(t.getClass().getName());
		exception = t;
		// notFiltered is the filter's answer, returned as is by shouldBeCaptured.
		toCapture = notFiltered;
		collectingStackTrace = withStackTrace;
	}
	
    /**
     * Returns null when the token was created without stack collection.
     */
    public String getStackTrace()
    {
    	if(collectingStackTrace)
    	{
    		return extractStackTrace();
    	}
    	else
    	{
    		return null;
    	}
	}
		
	public String extractStackTrace()
	{
		// Formats only once per token; if formatting is disabled nothing is produced.
		if (exceptionStackTrace==null && EXCEPTION_STACKS_ENABLED)
		{
			try
			{
				exceptionStackTrace = ExceptionStackTraceFormatter.getExceptionString(exception);
			}
			catch(Throwable e)
            {
				// One formatting failure turns off stack formatting for every token from then on,
				// because the flag is static.
				EXCEPTION_STACKS_ENABLED=false;
				Loggers.COMMON.warning("Error formatting exception trace.  Exception stack traces now disabled.  Exception: " + e.toString());
				Loggers.COMMON.debug("Stack Trace", e);
            }
		}
		return exceptionStackTrace;
	}
	
	/**
	 * Computed once; later changes to the throwable are not seen.
	 */
	public String getDetail()
    {
    	if (exceptionToString==null)
    	{
    		exceptionToString = exception.toString();
    	}
	    return exceptionToString;
    }

	public String getMessage()
    {
    	if (exceptionMessage==null)
    	{
    		exceptionMessage = exception.getMessage();
    	}
	    return exceptionMessage;
    }


	public boolean shouldBeCaptured()
	{
		return toCapture ;
	}
	
	/**
	 * Shared by all tokens; not synchronised, so threads may briefly still see true after a
	 * failure.
	 */
	private static boolean EXCEPTION_STACKS_ENABLED=true;
}
