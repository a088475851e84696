package com.melsaro.diagnostics.common.net.mediator;

/**
 * An interface to allow multiple classes to be treated like
 * data on a mediator.
 */
public interface MediatorHostData {

    public String getHostName();

    public int getPortNumber();

}
