/*
 * Serializable bundle of one process's info, its threads and a thread-dump text. The constructor
 * copies the thread array into a new list, so a null array fails there with NullPointerException.
 */
package com.melsaro.appcritic.io;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class ThreadsData implements Serializable
{

    public static final String ENABLED_PROPERTY = "threads.enabled";

    ProcessInfo process = null;
    ArrayList threadList = null;
    String threadDump = null;

    public ThreadsData(ProcessInfo process,
                       ThreadInfo[] threads, String dump)
    {

        this.process = process;
        this.threadDump = dump;
        this.threadList = new ArrayList();
        threadList.addAll( Arrays.asList( threads ));
    }

    public ProcessInfo getProcess()
    {
        if(null == this.process)
        {
            return null;
        }
        return process;
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it show in this object.
     */
    public ArrayList getThreads()
    {
        if(null == this.threadList)
        {
            return null;
        }
        return threadList;
    }
    public  String getThreadDump()
    {
        return  threadDump;
    }
}
