/*
 * Holds a diagram element's name, visibility flag, change listeners and UI object. setVisible
 * notifies every listener and then calls the _objectChanged hook, but only when the flag flips.
 * setName does the same when the name differs or was null, and subclasses override the hook.
 */
package com.melsaro.diagnostics.client.gui.diagram;

import com.melsaro.diagnostics.client.gui.diagram.api.IGlyph;
import com.melsaro.diagnostics.client.gui.diagram.api.IGlyphChangeListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class Glyph implements Serializable, IGlyph {
	static final long serialVersionUID = -7404139543572090624L;
    
    private String name;
    private boolean visible;
    /**
     * Stored and returned only; nothing in this class reads it.
     */
    private boolean followingVisibleDefault = true;
    
    /**
     * Transient, so the UI object is not serialized, while the listener list below is.
     */
    private transient Object uiObject;
    private ArrayList changeListeners = new ArrayList();
        
    public Glyph() {
    }
    
    public Glyph(String n, boolean v) {
    	this();
    	name = n;
    	visible = v;
    }
    
    public Glyph(String n) {
    	this(n, false);
    }
    
    /**
     * Copies only the name and the visibility. Listeners and the UI object are not carried over,
     * and a null original leaves the defaults.
     */
    public Glyph(Glyph original) {
    	if (original != null) {
    		visible = original.isVisible();
    		name = original.getName();
    	}
    }
    
    protected void _objectChanged(){}
    
    public String getName(){return name;}
    
    /**
     * Fires when the old name was null or differs from the new one, so any rename from null
     * notifies listeners.
     */
    public void setName(String v){
        final String old = name;
        name = v;
        if(old == null || !old.equals(name)){
            fireGlyphNameChanged();
            _objectChanged();
        }
    }
    
    public Object getUiObject() {
    	return this.uiObject;
    }
    
    public void setUiObject(Object v) {
    	uiObject = v;
    }
    
    public void fireGlyphNameChanged() {
    	Iterator listeners = changeListeners.iterator();
    	while (listeners.hasNext()) {
    		IGlyphChangeListener listener = (IGlyphChangeListener)listeners.next();
    		listener.glyphNameChanged(this);
    	}
    }

    public void fireGlyphVisibilityChanged() {
    	Iterator listeners = changeListeners.iterator();
    	while (listeners.hasNext()) {
    		IGlyphChangeListener listener = (IGlyphChangeListener)listeners.next();
    		listener.glyphVisibilityChanged(this);
    	}
    }
    
    public void removeChangeListener(IGlyphChangeListener aListener) {
    	changeListeners.remove(aListener);
    }

    /**
     * A listener already in the list is ignored, so each listener is notified at most once per
     * event.
     */
    public void addChangeListener(IGlyphChangeListener aListener) {
    	if (changeListeners.contains(aListener)) { return; }
    	changeListeners.add(aListener);
    }
    
    public boolean isFollowingVisibleDefault(){
        return followingVisibleDefault;
    }
    public void setFollowingVisibleDefault(boolean v){
        followingVisibleDefault = v;
    }

    public boolean isVisible(){return visible;}
    public void setVisible(boolean aVisible){
    	final boolean old = visible;
        visible = aVisible;
        if(visible != old){
            fireGlyphVisibilityChanged();
            _objectChanged();
        }
    }
}
