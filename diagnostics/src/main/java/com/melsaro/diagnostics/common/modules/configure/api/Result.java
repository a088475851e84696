package com.melsaro.diagnostics.common.modules.configure.api;

import java.util.ArrayList;

/**
 * Result of a validate or verify step; the first reason slot always mirrors the primary reason.
 */
public class Result {
    
    // If the result is true, the action was successful (item was validated or item 
    // was verified, etc).  If the result is false, the action was not successful.
    private boolean result;
    
    // If the result is false, this contains an optional reason that clients can
    // interpret for more specific information as to why the action was not successful.
    private String reason;
    
    // Multiple validators/verifiers may be executed in succession for the same
    // item.  If they each fail, we want all of the reason-messages to be represented.
    // The first entry always holds the primary reason.
    private ArrayList<String> multipleReasons = new ArrayList<String>();
    
    /** 
     * For internal use only.
     */
    protected Result(){
        this(true, null);
    }
    
    /**
     * The placeholder must be added before setReason, because setReason overwrites index 0.
     */
    public Result(boolean result, String reason){
        // Reserve the first slot of multipleReasons for the primary reason.
        multipleReasons.add("");
        setResult(result);
        setReason(reason);
    }
    
    public boolean getResult(){
        return result;
    }
    
    public String getReason(){
        return reason;
    }
    
    public void setResult(boolean result){
        this.result = result;
    }
    
    public void setReason(String reason){
        this.reason = reason;
        multipleReasons.set(0, reason);
    }
    
    public void addAnotherReason(String reason){
        multipleReasons.add(reason);
    }
    
    /**
     * Always returns at least one element, the primary reason, which may be null.
     */
    public String[] getAllReasons(){
        return multipleReasons.toArray(new String[multipleReasons.size()]);
    }
    
}
