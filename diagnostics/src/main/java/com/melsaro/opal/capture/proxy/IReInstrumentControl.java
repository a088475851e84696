/*
 * Declares a rerun of instrumentation selected by a regular expression, reporting instruction and
 * class counts in a Result with final fields.
 */
package com.melsaro.opal.capture.proxy;

public interface IReInstrumentControl {
    static class Result {
        public final int instrCount;
        public final int classCount;
        public Result(int instr,int classes) {
            instrCount = instr;
            classCount=classes;
        }
    }
    public Result rerunInstrumentation(String regExp);

}
