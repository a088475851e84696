package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.net.httpProxy.HttpCommand;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

/**
 * All Command Tasks inherit from this class
 */
public abstract class CommandTask implements ICommandTask {

    /**
     * Properties used by decendants
     */
    protected PropertiesUtil props;

    /** The command associated to the command task */
    protected HttpCommand command;
    
    /** The task interval */
    protected int interval;
    
    /**
     * Constructor
     */
    public CommandTask( PropertiesUtil props ) {
        // Stored so that subclasses can read their own settings.
        this.props = props;
    }

    /**
     * {@inheritDoc}
     */
    public int getInterval() {
        // Stays 0 until a subclass assigns the interval.
        return this.interval;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isPeriodic(){
        // Every task is periodic unless a subclass overrides this.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public abstract CommandTaskName getTaskName();

    /**
     * {@inheritDoc}
     */
    public abstract String getReplyUrlBase();

    /**
     * @return The API version
     */
    public abstract int getApiVersion();

    /**
     * @return The command associated to the command task
     */
    public HttpCommand getCommand() 
    {
        return command;
    }

}
