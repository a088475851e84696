/*
 * Gives each instance a unique int id, taken from a counter under the class lock, and a volatile
 * capture-active flag that starts false. Equality is identity and the hash is the id. FLAG_NAME
 * matches the flag field's name, and acceptEvent does nothing here.
 */
package com.melsaro.opal.capture.proxy;

public class Location {
    public static final String SIG = "Lcom/melsaro/opal/capture/proxy/Location;";
    public static final String FLAG_NAME = "_captureActive";
    private static int nextLocationId = 1;
    
    public volatile boolean _captureActive;
    public final int id;
    
    protected Location() {
        synchronized (Location.class) {
            id = nextLocationId++;
        }
        setActive(false);
    }

    public boolean equals(Object o) {
        return this == o;
    }
    
    public int hashCode() {
        return id;
    }
    
    protected void setActive(boolean active) {
        _captureActive = active;
    }
    
    public final boolean isCaptureActive() {
        return _captureActive;
    }
    
    public String toString() {
        return (new StringBuffer()).append("[").append(id).append("]").toString();
    }
    
    public void acceptEvent(byte eventType) {
    }
}
