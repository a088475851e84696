/*
 * Stores one clock offset per time environment, indexed by the four constants below, relative to
 * the environment this object was built for, and converts times between environments with them.
 * Offsets start unknown except the local one, which is fixed at 0; setTimeDelta and the two bulk
 * setters fill them in, and the adjust methods read them. After construction, each access to the
 * offset array locks the array itself. The monitor is reentrant, so methods call the locked
 * getters and setters from inside their own locked blocks.
 */
package com.melsaro.diagnostics.common.modules.timemanager;

import java.util.Arrays;
import java.util.StringTokenizer;

/**
 *
 *  A thread safe object that provides access to translation between timestamps in different environments.
 *  It can be used either inside a TimeManager or standalone.
 *
 */

public class OpalTime
{
    public static final int TARGET = 0;
    public static final int COMMANDING_SERVER = 1;
    public static final int LOCAL_SERVER = 2;
    public static final int PROBE = 3;
    /**
     * Indices match the constants above, and its length sizes the offset array, so a new
     * environment needs both.
     */
    public static final String ENV_NAMES[] = {"TARGET","CS","LS","PROBE"}; // keep in synch with fields above
    /**
     * Marks an offset that was never set; adjustments leave time unchanged for that environment.
     */
    public static final long NO_VALUE = Long.MIN_VALUE;
    private final long deltas[];
    private final int localEnv;

    public OpalTime(int localEnv)
    {
        this.localEnv = localEnv;
        deltas = new long[ENV_NAMES.length];
        Arrays.fill(deltas,NO_VALUE);
        deltas[localEnv] = 0;
    }

    /**
     * This check keeps the local offset at 0, so bulk copies must skip localEnv or get
     * IllegalArgumentException.
     */
    public void setTimeDelta(int env, long delta)
    {
        if (env == localEnv)
        {
            throw new IllegalArgumentException("can't set delta for local time");
        }
        synchronized(deltas)
        {
            deltas[env] = delta;
        }
    }

    public long getTimeDelta(int env)
    {
        synchronized(deltas)
        {
            return deltas[env];
        }

    }

    /**
     * With offset 500, time 1000 becomes 1500; with no offset known, 1000 comes back unchanged.
     */
    public long adjustTime(int targetEnv, long time)
    {

        long delta = getTimeDelta(targetEnv);
        if (NO_VALUE != delta)
        {
            return time + delta;
        }
        else
        {
            return time;
        }

    }

    /**
     * The offset is scaled by 1000 first, so offset 2 turns 5000 into 7000.
     */
    public long adjustMicroTime(int targetEnv, long time)
    {
        long delta = getTimeDelta(targetEnv);
        if (NO_VALUE != delta)
        {
            return time + (delta * 1000);
        }
        return time;
    }

    public OpalTimestamp adjustTime(int targetEnv, OpalTimestamp timeStamp)
    {
        return _adjustTime(targetEnv, timeStamp, 1);
    }

    public OpalTimestamp adjustMicroTime(int targetEnv, OpalTimestamp timeStamp)
    {
        return _adjustTime(targetEnv, timeStamp, 1000);
    }

     /**
      * Works under one lock, so both offsets come from the same state. It removes the source
      * environment's offset, then adds the target's: with source PROBE at 200, target TARGET at 50
      * and scaling 1, time 1000 becomes 850. Environment -1 on either side skips that step, and
      * the result is tagged targetEnv even when it is -1.
      */
     private OpalTimestamp _adjustTime(
        int targetEnv, OpalTimestamp timeStamp, int deltaScaling)
    {
        long newTime = timeStamp.time;

        synchronized (deltas)
        {
            if (timeStamp.environment != -1)
            {
                long delta = deltas[timeStamp.environment] * deltaScaling;
                if (NO_VALUE != delta)
                {
                    newTime -= delta;
                }
            }

            if (targetEnv != -1)
            {
                long delta = deltas[targetEnv] * deltaScaling;
                if (NO_VALUE != delta)
                {
                    newTime += delta;
                }
            }
        }
        return new OpalTimestamp(targetEnv, newTime);
    }

    /**
     * The local offset is 0, so this only removes the source environment's offset.
     */
    public OpalTimestamp adjustToLocalTime(OpalTimestamp timeStamp)
    {
        return adjustTime(localEnv,timeStamp);
    }

    public int getLocalEnv()
    {
        return localEnv;
    }

    public String toString()
    {
        StringBuffer tmp = new StringBuffer();
        tmp.append("local(").append(ENV_NAMES[localEnv]).append(")");
        synchronized(deltas)
        {
            for (int i = 0; i < deltas.length; i++)
            {
                if (i != localEnv)
                {
                    if (NO_VALUE != deltas[i])
                    {
                        tmp.append(" ").append(ENV_NAMES[i]).append('=').append(deltas[i]);
                    }
                }
            }
        }
        return tmp.toString();
    }

    /**
     * Writes pairs such as 0=5,3=-3 for setTimeDeltasFromRemoteTimeString to read. Every index
     * below 3 gets a trailing comma, so the text can end with one, and StringTokenizer skips the
     * resulting empty token.
     */
    public String toTimeString()
    {
        StringBuffer tmp = new StringBuffer();
        synchronized(deltas)
        {
            for (int i = 0; i < deltas.length; i++)
            {
                if (i != localEnv)
                {
                    if (NO_VALUE != deltas[i])
                    {
                        tmp.append(i).append('=').append(deltas[i]);
                        if (i < deltas.length -1)
                        {
                            tmp.append(",");
                        }
                    }
                }
            }
        }
        return tmp.toString();
    }

    /**
     * Parses into a scratch array and copies it in under the lock, so readers never see a partial
     * update. Each entry is rebased by localRemoteDelta: remoteEnv LS, localRemoteDelta 100 and
     * text 0=20,3=-5 give TARGET 120, PROBE 95 and LS 100. Entries lacking '=' or with non-numeric
     * parts are dropped, and an empty value counts as -1.
     */
    public void setTimeDeltasFromRemoteTimeString(int remoteEnv, String timeString, long localRemoteDelta)
    {
        long[] parsedValues = new long[deltas.length];
        Arrays.fill(parsedValues, Long.MIN_VALUE);
        // Record the delta between this remote and our current local time
        parsedValues[remoteEnv] = localRemoteDelta;

        StringTokenizer st = new StringTokenizer(timeString,",");
        while(st.hasMoreTokens())
        {
            try
            {
                String envTime = st.nextToken();
                int equalSign = envTime.indexOf("=");
                if(equalSign > -1)
                {
                    String env = envTime.substring(0,equalSign);
                    int envIndex = Integer.parseInt(env);
                    String deltaString = null;
                    if((equalSign + 1) != envTime.length())
                    {
                        deltaString = envTime.substring(equalSign + 1);
                        // chop off trailing line ending characters
                        if(deltaString.endsWith("\r\n"))
                        {
                            deltaString = deltaString.substring(0, deltaString.length() - 2);
                        }
                    }

                    long delta = -1;
                    if(deltaString != null)
                    {
                        delta = Long.parseLong(deltaString);
                    }

                    try
                    {
                        parsedValues[envIndex] = localRemoteDelta + delta;
                    }
                    catch(IllegalArgumentException iae)
                    {
                    }
                }
            }
            catch(NumberFormatException nfe)
            {
            }
        }

        synchronized(deltas)
        {
            for(int env = 0; env < parsedValues.length; ++env)
            {
                if(env != localEnv && parsedValues[env] != Long.MIN_VALUE)
                {
                    // This object's local env is skipped, because its delta always stays 0.
                    setTimeDelta(env, parsedValues[env]);
                }
            }
        }
    }
    /**
     * Copies otherTime's known offsets, rebased by remoteLocalDelta: with 100, and PROBE at 30
     * there, PROBE here becomes 130 and otherTime's local environment becomes 100. The two objects
     * must have different local environments, or the first setTimeDelta throws
     * IllegalArgumentException.
     */
    public void updateTimeDeltasFromTime(OpalTime otherTime, long remoteLocalDelta)
    {
        OpalTime lockFirst;
        OpalTime lockSecond;

        // Lock both objects in a consistent order to avoid deadlocks
        if (System.identityHashCode(this) < System.identityHashCode(otherTime)) {
            lockFirst = this;
            lockSecond = otherTime;
        } else {
            lockFirst = otherTime;
            lockSecond = this;
        }

        synchronized(lockFirst.deltas)
        {
            synchronized(lockSecond.deltas)
            {
                setTimeDelta(otherTime.getLocalEnv(), remoteLocalDelta);

                for(int envIndex = 0; envIndex < deltas.length; ++envIndex)
                {
                    if(envIndex != localEnv)
                    {
                        long envDelta = otherTime.getTimeDelta(envIndex);
                        if(envDelta != Long.MIN_VALUE)
                        {
                            setTimeDelta(envIndex, remoteLocalDelta + envDelta);
                        }
                    }
                }
            }
        }
    }
}
