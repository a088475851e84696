package com.melsaro.diagnostics.common.data.captureevents;

import com.melsaro.diagnostics.common.loader.IModuleObject;

/**
 * Provides an interface for asserting that data capture is working properly
 * in a setting where its output can then be read in the controller and control
 * taken if it fails
 */
public interface ISmokeTestCapture extends IModuleObject {
    /**
     * Marks the current test.  Smoke test calls are counted from this, 
     * and this will be checked as soon as the mediator stream is available
     * 
     * @param testName a non-null name defining the test run iteration
     * 
     * NOTE:  marking a new test will clear the previous test result into
     *  the UI thread and mark it as finished if the test did not fully
     *  pass.
     */
    void beginSmokeTest(String testName);

    /**
     * This blocks the test run until the mediator stream is available.
     * 
     * Only checks the current test.
     * 
     * @return true if method executed properly.  It's possible to call a
     *  wait before any beginSmokeTest(name) call.
     * 
     * NOTE:  One successful mediator connection marks the entire test passed.
     */
    boolean waitForMediatorConnect();
    
    /**
     * This blocks the test run until the first successful data notification 
     * packet can be delivered upstream
     *   
     * Only checks the current test.
     * 
     * @return true if method executed properly.  It's possible to call a
     *  wait before any beginSmokeTest(name) call.
     * 
     * NOTE:  One valid data capture marks the entire test passed.
     */
    boolean waitForDataPull();
}
