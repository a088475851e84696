package com.melsaro.appcritic.io;

import java.io.Serializable;

/*
 * This is the object that is returned after a series of methods are
 * returned, and can be read by a reporter. 
 */
public class EndOfListSentinel implements Serializable{
    
    /**
     * Stays null when the no-argument constructor is used, and toString then shows "EndOfList:
     * null".
     */
    private String message;
    
    public EndOfListSentinel()
    {
    }

    public EndOfListSentinel(String msg)
    {
        message = msg;
    }
    
    public String getMessage()
    {
        return message;
    }
    
    public String toString()
    {
        return "EndOfList: " + message;
    }
    
}
