/*
 * Unchecked exception whose only state is the message passed to its constructor.
 */
package com.melsaro.diagnostics.common.data.graph;

public class NotExistingPathKeyException extends RuntimeException {

    public NotExistingPathKeyException(String s) {
        super(s);
    }

}
