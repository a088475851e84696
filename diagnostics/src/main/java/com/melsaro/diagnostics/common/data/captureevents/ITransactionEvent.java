package com.melsaro.diagnostics.common.data.captureevents;

public interface ITransactionEvent {
    long getTransactionInstanceId();

    /**
     * Hide away the concept of a mediator for events
     * that may or may not have one.
     */
    public interface Indexable extends ITransactionEvent {
        /**
         * The mediator index is a short, so its range is -32768 to 32767.
         */
        short getMediatorIndex();
        void setMediatorIndex(short index);

    }
}
