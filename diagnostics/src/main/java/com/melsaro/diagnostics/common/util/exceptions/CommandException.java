package com.melsaro.diagnostics.common.util.exceptions;

/**
 Checked exception that can carry an additional detail object.
 */
public class CommandException extends Exception {
    /**
     * Optional extra information; null when the one-argument constructor is used.
     */
    private Object detail;

    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Object detail){
        this(message);
        this.detail=detail;
    }

    public Object getDetail(){
        return detail;
    }
}
