/*
 * Keeps one shared estimate of the mediator's time offset from this host. Each executeUpdate call
 * that the probe state allows sends the local timestamp to /supermediator/TimeQuery and reads one
 * reply line. It takes the number after '=', subtracts half the round trip, passes the result
 * through a RunningAverage built with 8, and stores the smoothed value in delta. Readers get that
 * value through getServerDelta. The update period defaults to 120 seconds and can be changed with
 * setUpdatePeriod; unregister does nothing.
 */
package com.melsaro.diagnostics.probe.enterprise;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.ProbeAPIVersions;
import com.melsaro.diagnostics.common.net.server.RemoteServer;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.RunningAverage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

/**
 * This class queries the Mediator for its current timestamp to determine the
 * delta of the current target system time from the local system time.
 */
public class TargetTimeDeltaUpdate implements IServerCommunication.PeriodicUpdate {

    /**
     * Seconds; returned to the scheduler by getUpdatePeriod and changed only through
     * setUpdatePeriod.
     */
    private int updatePeriod = 120; // Default time update period, in s	
    /**
     * Volatile because executeUpdate writes it while other threads read it through getServerDelta.
     */
    private volatile long delta = 0;
    
    /**
     * Created eagerly, and the private constructor means this class creates no other instance.
     */
    private static TargetTimeDeltaUpdate instance = new TargetTimeDeltaUpdate();
    /**
     * Holds state across calls, so every sample affects later stored values, not just the current
     * one.
     */
    private final RunningAverage runningAverage = new RunningAverage(8);
    /**
     * -1 before the first attempt; given to processProbeUpdate the same way ServerUpdate does.
     */
    private long lastUpdated = -1; // last time we executed update

    /**
     * Singleton way of creation.
     * @return singleton instance
     */
    public static TargetTimeDeltaUpdate getInstance() {
        return instance;
    }

    private TargetTimeDeltaUpdate() {
    }

    public final void setServerDelta(long newDelta) {
        delta = newDelta;
    }

    public final long getServerDelta() {
        return delta;
    }
    
    
    
    /* (non-Javadoc)
     * @see com.melsaro.diagnostics.probe.enterprise.IServerCommunication.PeriodicUpdate#executeUpdate(com.melsaro.diagnostics.common.net.server.RemoteServer, com.melsaro.diagnostics.probe.enterprise.IServerCommunication.ProbeCommState)
     */
    @SuppressWarnings("deprecation")
	@Override
    public boolean executeUpdate(RemoteServer server, IServerCommunication.ProbeCommState probe) 
    {
        // When no update is due, returns true with delta and lastUpdated unchanged.
        if(!probe.processProbeUpdate(lastUpdated))
        {
            return true;
        }
        
        HttpURLConnection c = null;
        // Stamped before the request, so failed attempts also count as updates.
        lastUpdated = System.currentTimeMillis();
        try {
            // Sent as the ts parameter, and also the start of the round trip measured below.
            long ts = System.currentTimeMillis();
            c = server.getConnection("/supermediator/TimeQuery", "ts=" + ts, true);
            c.setRequestProperty("s_ver", String.valueOf(ProbeAPIVersions.TIME_QUERY));
            
            // If there was no problem, THEN parse the input
            if (c.getResponseCode() == 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                // readLine returns null on an empty body; the pos check below handles that case.
                String s = br.readLine();
                long tsAfterTrip = System.currentTimeMillis();
                // We can't account for differences in network speed to and
                // from the mediators. However, dividing by two means that the
                // error will be evenly split to the left and right of the
                // current time
                long oneWayTripTime = (tsAfterTrip - ts)/2;
                // A null line or a line without '=' leaves delta unchanged, and the call still
                // returns true.
                int pos = s == null ? -1 : s.indexOf('=');
                if (pos != -1) {
                    try {
                        // For example, a reply of t=1500 with a 200 ms round trip gives
                        // oneWayTripTime 100 and a sample of 1400. This local variable shadows the
                        // field.
                        long delta = Long.parseLong(s.substring(pos + 1)) - oneWayTripTime;
                        // The smoothed value, not the raw sample, is what gets stored.
                        long averageDelta = runningAverage.get(delta);

                        setServerDelta(averageDelta);

                        // Success goes to debug under the shared success and failure keys with
                        // interval 60000. The warnings below use Long.MAX_VALUE.
                        InfrequentLogger.getInfrequentLogger(LoggerManager.getLogger(getClass()),
                            "targettimedelta success",
                            "targettimedelta failure",
                            60000L).
                            debug("Target time update: delta from server=" + delta +
                                  " -> averageDelta=" + averageDelta);
                    }
                    catch (NumberFormatException nfe) {
                        // A malformed number leaves delta unchanged and still returns true.
                        InfrequentLogger.getInfrequentLogger(LoggerManager.getLogger(getClass()),
                            "targettimedelta success",
                            "targettimedelta failure",
                            Long.MAX_VALUE).
                            warning("Unable to parse time delta ('" + s + "')");
                    }
                }
                br.close();
            }
            else {
                // A non-200 status leaves delta unchanged and returns true. The second
                // getResponseCode call returns the status already read.
                InfrequentLogger.getInfrequentLogger(LoggerManager.getLogger(getClass()),
                    "targettimedelta success",
                    "targettimedelta failure",
                    Long.MAX_VALUE).
                    warning("Unable to communicate with Mediator. HTTP status=" + c.getResponseCode());
            }
            
            // True for any completed HTTP exchange, whatever the status or parse result; only an
            // IOException leads to false.
            return true;
        }
        catch (IOException e) {
            InfrequentLogger.getInfrequentLogger(LoggerManager.getLogger(getClass()),
                "targettimedelta success",
                "targettimedelta failure",
                Long.MAX_VALUE).
                warning("Probe unable to communicate with Mediator.  Check that the Mediator process is running and available from this machine.", e);
        }
        
        return false;
    }

    public void setUpdatePeriod(int updatePeriod) {
        // No range check is applied; the value is returned as given by getUpdatePeriod.
        this.updatePeriod = updatePeriod;
    }

    @Override
    public int getUpdatePeriod() {
        return updatePeriod;
    }

    /* (non-Javadoc)
     * @see com.melsaro.diagnostics.probe.enterprise.IServerCommunication.PeriodicUpdate#unregister(com.melsaro.diagnostics.probe.enterprise.IServerCommunication.ProbeCommState)
     */
    @Override
    public void unregister(@SuppressWarnings("unused") IServerCommunication.ProbeCommState probe) 
    {
    }
}
