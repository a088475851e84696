package com.melsaro.diagnostics.common.data.graph;

/**
 * ExceptionToken objects are what we use to transfer Exception data inside the Agent.
 * The ExceptionToken isn't always built with all of the data.  This is an interface
 * because the agent will provide an instance that wraps an exception directly so we can
 * avoid the overhead of building an ExceptionToken and then parsing it down to details.
 * <P>
 * We don't believe this will have much impact in perf because most of the time the agent
 * only needs to transfer the exception type and that these interface calls can get
 * eliminated by the JIT.
 */
public interface IExceptionToken
{
    /**
     * Return a String description of the exception type.  This description
     * includes the class and can run up to 512 characters.  If no exception
     * token is available, this should return UNKNOWN.
     *
     * @return a String description of the exception type
     */
    public String getType();

    /**
     * Can be empty or absent, because a token is not always built with every field.
     */
    public String getStackTrace();

    /**
     * Returns the fully qualified class name and detail message of this throwable.
     * @return the fully qualified class name and detail message of this throwable.
     */
    public String getDetail();

    /**
     * Returns the detail message string of this throwable.
     * @return the detail message string of this throwable.
     */
    public String getMessage();


}
