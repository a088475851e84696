/*
 * Thread dumps, per-thread information and process details, plus calls to initialize the tool and
 * ask whether it is enabled or failed.
 */
package com.melsaro.appcritic.web;

import com.melsaro.appcritic.io.ProcessInfo;
import com.melsaro.appcritic.io.ThreadInfo;

public interface IThreadTool  {

    boolean isSucessfullyInitialized();
    boolean isErrorInitializing();
    boolean isEnabled();

    boolean initialize();

    String getThreadDumps();
    ThreadInfo[] getThreadsInfo();

    ProcessInfo getProcess();
}
