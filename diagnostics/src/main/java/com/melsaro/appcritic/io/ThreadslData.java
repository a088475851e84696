/*
 * Same shape as the threads bundle: process info, a list built from the thread array, and dump
 * text, all set in the constructor and read through getters.
 */
package com.melsaro.appcritic.io;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class ThreadslData implements Serializable
{

    ProcessInfo process = null;
    ArrayList threadList = null;
    String threadDump = null;

    public ThreadslData(ProcessInfo process,
                       ThreadInfo[] threads, String dump)
    {

        this.process = process;
        this.threadDump = dump;
        this.threadList = new ArrayList();
        // Only the array's references are copied, so later writes to the caller's array don't
        // reach the list, but the ThreadInfo objects themselves are shared.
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
