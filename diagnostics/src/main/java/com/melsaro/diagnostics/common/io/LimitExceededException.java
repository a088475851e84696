/*
 * An IOException subtype with no state of its own, so callers can catch it apart from other I/O
 * failures.
 */
package com.melsaro.diagnostics.common.io;

import java.io.IOException;

public class LimitExceededException extends IOException {

    public LimitExceededException() {
        super();
    }

    public LimitExceededException(String msg) {
        super(msg);
    }

}
