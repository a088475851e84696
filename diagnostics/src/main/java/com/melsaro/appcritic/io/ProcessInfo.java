/*
 * Serializable holder for one process's id, thread count, module name and module path. They are
 * set once in the constructor and read through getters. toString shows the module name followed by
 * the pid, for example app (42).
 */
package com.melsaro.appcritic.io;

import java.io.Serializable;

public class ProcessInfo implements Serializable {
    protected int pid;
    protected int threadsCount;
    protected String moduleName;
    protected String modulePath;

    public ProcessInfo( int pid, int threadsCount, String moduleName, String modulePath)
    {
        this.pid = pid;
        this.threadsCount = threadsCount;
        this.moduleName=moduleName;
        this.modulePath=modulePath;
    }

    public String toString()
    {
      return "" + moduleName + " (" + pid + ")";
    }

    public int getPID()
    {
        return pid;
    }

    public int getThreadsCount()
    {
        return threadsCount;
    }

    public String getModuleName()
    {
        return moduleName;
    }

    public String getModulePath()
    {
        return modulePath;
    }

}
