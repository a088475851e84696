package com.melsaro.diagnostics.client.gui.diagram.properties;

import com.melsaro.diagnostics.client.gui.diagram.properties.api.IModifierProperty;
import com.melsaro.diagnostics.client.gui.diagram.properties.api.IPropertyListener;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JComponent;

/**
 * Usage: 
 *   *	protected JComponent constructComponentView()
 *   * need to override if not using traditional SwingUI framework.
 *   *  setEnabled()
 */
public abstract class ModifierProperty implements Serializable, IModifierProperty {

	static final long serialVersionUID = 7803878643619271151L;
	
	protected String name;
	protected boolean enabled = true;
	protected boolean editable = true;
    protected Serializable propertyData;
	/**
	 * A set, so a listener added twice is notified once; order of notification is not fixed.
	 */
	protected Set listeners = new HashSet();
	
	protected transient JComponent componentView;
	/**
	 * Guards against re-entrant view construction, e.g. propertyInit or updateEnabled calling
	 * getComponentView; such calls get null.
	 */
	protected transient boolean constructingView;

    public ModifierProperty(String name, boolean enabled,
        Serializable data) {
		this.name = name;
		this.enabled = enabled;
        propertyData = data;
	}

	public ModifierProperty(String name, Serializable data) {
		this(name, true, data);
	}

	public ModifierProperty(String name, boolean enabled) {
        this(name, enabled, null);
	}

	public ModifierProperty(String name) {
		this(name, true);
	}

    /**
	* Notification that the property modification has been initiated.
	*/
	public void propertyInit() {
	}

	/**
	* Notification that the property modification has been cancelled;
	*/
	public void propertyCanceled() {
	}

	/**
	* Notification that the property has been saved, or committed.
	*/
	public void propertySave() {
	}

    public Serializable getPropertyData() {
        return propertyData;
    }
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean b) {
		this.enabled = b;
		updateEnabled();
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean b) {
		this.editable = b;
		updateEnabled();
	}

	public void removeListener(IPropertyListener pl) {
		listeners.remove(pl);
	}

	public void addListener(IPropertyListener pl) {
		listeners.add(pl);
	}

	protected void fireValueChanged(Object oldValue) {
		Iterator i = listeners.iterator();
		while (i.hasNext()) {
			IPropertyListener prop = (IPropertyListener) i.next();
			prop.valueChanged(this, oldValue);
		}
	}
	
	/**
	* Get the name of the property.
	*/
	public String getName() {
		return name;
	}
	
	/*
	* Builds the view lazily on first request; propertyInit() is called
	* right before the view is constructed.
	*/
	public final JComponent getComponentView() {
		// The view is built once until releaseComponentView clears it, and each build resets the
		// cancel point through propertyInit.
		if (componentView == null && !constructingView) {
			try {
				constructingView = true;
				propertyInit();
				componentView = constructComponentView();
				updateEnabled();
			} finally {
				// Cleared even if construction throws, so a later request can try again.
				constructingView = false;
			}
		}
		
		return componentView;
	}

	public void releaseComponentView() {
		componentView = null;
	}

	/**
	* Sets enabled on the component view.
	*/
	public void updateEnabled() {
		updateEnabled(componentView);
	}

	/**
	* Sets enabled on the given component.
	*/
	protected void updateEnabled(JComponent jc) {
		if (jc != null)
			jc.setEnabled(isEnabled() && isEditable());
	}
	/**
	* Subclasses should return their top level component.
	*/
	protected abstract JComponent constructComponentView();
}
