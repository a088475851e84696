/*
 * Declares starting a run from a run id and a parameters string, and stopping one by run id.
 * Either call may throw CommandException.
 */
package com.melsaro.diagnostics.common.net.mediator;

import com.melsaro.diagnostics.common.util.exceptions.CommandException;

public interface ISuperMediator {

    /**
     * These keys are single letters, except the longer transactions key; keep all seven values
     * distinct.
     */
    public final static String RUN_ID_PARAMETER_NAME = "r";
    public final static String TRANSACTION_ID_PARAMETER_NAME = "t";
    public final static String TRANSACTION_NAME_PARAMETER_NAME = "n";
    public final static String TIMESTAMP_PARAMETER_NAME = "s";
    public final static String MEDIATOR_INDEX_PARAMETER_NAME = "m";
    public final static String VUSER_ID_PARAMETER_NAME = "v";
    public final static String TRANSACTIONS_PARAMETER_NAME = "transactions";

    /**
     * This class name is held as a plain string, so the compiler does not check that the class
     * exists.
     */
    public final static String DEFAULT_ALGORITHM_CLASS = "com.melsaro.opal.mediator.ModSizeAlgorithm";

    public final static String SUPERMEDIATOR_CAT = "com.melsaro.opal.mediator.supermediator";

    public void startRun(String runId, String parameters) throws CommandException;

    public void stopRun(String runId) throws CommandException;

}
