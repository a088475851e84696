/*
 * Declares a time-manager API. Going by its signatures, it covers synchronization status, the
 * current time overall or for an environment index, the local OpalTime, registration of OpalTime
 * objects with an updater, a logger, and OpalTimestamp conversion. It extends IOpalTimeUpdater, so
 * an implementation is also of that type. The nested Unsupported class answers every call by
 * throwing UnsupportedOperationException.
 */
package com.melsaro.diagnostics.common.modules.timemanager;

import com.melsaro.diagnostics.common.logging.Logger;

/**
 * The API to the basic TimeManager capabilities of the server
 *
 */
public interface TimeManager extends IOpalTimeUpdater
{
    boolean isTimeSynched();

    boolean allowUnsynchedTimeOperations();

    long getCurrentTime();

    OpalTime getLocalTime();

    long getCurrentTime(int targetEnv);

    long getCurrentTargetTime();

    void manageTime(OpalTime timeInfo, IOpalTimeUpdater updater);

    void stopManagingTime(OpalTime timeInfo);

    Logger getLogger();

    OpalTimestamp adjustTime(int targetEnv, OpalTimestamp timeStamp);

    OpalTimestamp adjustTime(OpalTime time, int targetEnv,
            OpalTimestamp timeStamp);

    /**
     * Holds no state and needs no setup, so one instance can stand in for a TimeManager anywhere,
     * but callers must avoid its methods.
     */
    public static class Unsupported implements TimeManager
    {
        public boolean isTimeSynched()
        {
            throw new UnsupportedOperationException();
        }

        public boolean allowUnsynchedTimeOperations()
        {
            throw new UnsupportedOperationException();
        }

        public long getCurrentTime()
        {
            throw new UnsupportedOperationException();
        }

        public OpalTime getLocalTime()
        {
            throw new UnsupportedOperationException();
        }

        public long getCurrentTime(int targetEnv)
        {
            throw new UnsupportedOperationException();
        }

        public long getCurrentTargetTime()
        {
            throw new UnsupportedOperationException();
        }

        public void manageTime(OpalTime timeInfo, IOpalTimeUpdater updater)
        {
            throw new UnsupportedOperationException();
        }

        public void stopManagingTime(OpalTime time)
        {
            throw new UnsupportedOperationException();
        }

        public Logger getLogger()
        {
            throw new UnsupportedOperationException();
        }

        /**
         * update is not declared in TimeManager itself, and it throws like every other method
         * here.
         */
        public boolean update(TimeManager timeManager, OpalTime time)
        {
            throw new UnsupportedOperationException();
        }

        public OpalTimestamp adjustTime(int targetEnv, OpalTimestamp timeStamp)
        {
            throw new UnsupportedOperationException();
        }

        public OpalTimestamp adjustTime(OpalTime time, int targetEnv, OpalTimestamp timeStamp)
        {
            throw new UnsupportedOperationException();
        }
    }
}
