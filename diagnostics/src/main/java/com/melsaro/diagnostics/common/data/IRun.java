/*
 * Describes a serializable run through getters only: its identifier, source, two colour
 * percentages, the probes taking part, a numeric state with lifecycle flags, and start and end
 * times.
 */
package com.melsaro.diagnostics.common.data;

import java.io.Serializable;
import java.util.Set;

public interface IRun extends Serializable{
    String getRunID();
    
    String getSource();
    
    int getServerRequestColorPercent();
    
    int getVUserColorPercent();
    
    Set<String> getProbesInRun();
    
    int getState();
    
    boolean isStarting();
    
    boolean isStarted();
    
    boolean isStopping();
    
    boolean isStopped();
    
    boolean isDeleted();
    
    long getStartTime();
    
    long getEndTime();
}
