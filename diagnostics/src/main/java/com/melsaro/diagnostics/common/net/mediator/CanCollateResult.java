package com.melsaro.diagnostics.common.net.mediator;

import com.melsaro.diagnostics.common.util.PropertiesUtil;

/**
 * Instances of the class contain the details returned when
 * requesting that the mediator can collate an existing tracelog file.
 * If errorCode is zero, the file can be collated. The directory,
 * agent port, and mediator OS attributes are all non-null. Else, the
 * result indicates that the file cannot be collated and the
 * errorMessage attribute is non-null and contains the error message.
 */
public class CanCollateResult
{
    // signals that the file can be collated.
    public static final int READY = 0;

    // signals that the file cannot be collated yet.
    public static final int NOT_READY = 1;

    // signals that the file does not exist.
    public static final int NOT_EXIST = 2;

    // signals that the file cannot be collated for another
    // reason. The error message describes the reason.
    public static final int ERROR = 3;

    // containing the error code.
    public static final String ERROR_CODE = "error_code";
    private int errorCode;

    // containing the error message.
    public static final String ERROR_MESSAGE = "error_message";
    private String errorMessage;

    // containing the directory of the tracelog file.
    public static final String DIRECTORY = "directory";
    private String directory;

    // containing the port of the agent of the tracelog file.
    public static final String AGENT_PORT = "agent_port";
    private int agentPort;

    // containing the OS of the mediator.
    public static final String MEDIATOR_OS = "mediator_os";
    private String mediatorOS;

    /**
     * Creates a CanCollateResult from the given properties.
     *
     * @param props a properties object containing the result values.
     */
    public CanCollateResult(PropertiesUtil props)
    {
        // When no error code property is present the result defaults to READY, so a missing key
        // means the file can be collated.
        this.errorCode = props.getProperty(ERROR_CODE, READY);
        this.errorMessage = props.getProperty(ERROR_MESSAGE, null);
        this.directory = props.getProperty(DIRECTORY, null);
        // A missing port reads as 0, which is indistinguishable from an explicit port of 0.
        this.agentPort = props.getProperty(AGENT_PORT, 0);
        this.mediatorOS = props.getProperty(MEDIATOR_OS, null);
    }

    /**
     * Creates a CanCollateResult with the provided arguments.
     *
     * @param errorCode the error code of the error that occurred.
     * @param errorMessage the detailed error message.
     */
    public CanCollateResult(int errorCode, String errorMessage)
    {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Creates a CanCollateResult with the provided arguments when
     * there are no errors.
     *
     * @param directory the directory of the tracelog file.
     */
    public CanCollateResult(String directory)
    {
        this.directory = directory;
    }

    /**
     * Gets the error code. If there are no errors,
     * the returned value will be zero. It will be non-zero
     * otherwise.
     *
     * @return the error code.
     */
    public int getErrorCode()
    {
        return this.errorCode;
    }

    /**
     * Gets a detailed error message. If there are no errors,
     * the returned value will be null. It will be non-null
     * otherwise.
     *
     * @return the error message.
     */
    public String getErrorMessage()
    {
        return this.errorMessage;
    }

    /**
     * Gets the directory of the tracelog.
     *
     * @return the directory of the tracelog.
     */
    public String getDirectory()
    {
        return this.directory;
    }

    /**
     * Gets the agent port where the tracelog originated.
     *
     * @return the agent port where the tracelog originated.
     */
    public int getAgentPort()
    {
        return this.agentPort;
    }

    /**
     * Sets the agent port where the tracelog originated.
     *
     * @param agentPort the agent port where the tracelog
     * originated.
     */
    public void getAgentPort(int agentPort)
    {
        this.agentPort = agentPort;
    }

    /**
     * Gets the mediator operating system.
     *
     * @return the mediator operating system.
     */
    public String getMediatorOS()
    {
        return this.mediatorOS;
    }
}
