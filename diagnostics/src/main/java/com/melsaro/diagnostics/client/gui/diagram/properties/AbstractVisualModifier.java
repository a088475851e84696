/*
 * Base for diagram modifiers, holding a display name plus enabled and editable flags, and driving
 * the property edit cycle. propertiesInit snapshots the enabled flag so that propertiesCanceled
 * can restore it. propertiesUpdated commits each enabled property of an enabled modifier through
 * propertySave, and setEditable pushes the editable flag to every property returned by
 * getProperties.
 */
package com.melsaro.diagnostics.client.gui.diagram.properties;

import com.melsaro.diagnostics.client.gui.diagram.properties.api.IModifierContainer;
import com.melsaro.diagnostics.client.gui.diagram.properties.api.IModifierProperty;
import com.melsaro.diagnostics.client.gui.diagram.properties.api.IVisualModifier;
import com.melsaro.diagnostics.client.gui.diagram.properties.api.IVisualModifierConfig;

import java.io.Serializable;

public abstract class AbstractVisualModifier implements IVisualModifier, Serializable {

	static final long serialVersionUID = 5093348733707082176L;
	protected String name;
	protected boolean enabled, enabledLastUpdate, editable = true;
	/**
	 * Transient, so the snapshot taken by propertiesInit is not serialized with the modifier.
	 */
	protected transient boolean initialEnabled;

	public AbstractVisualModifier(String name, boolean enabled) {
		this.name = name;
		this.enabled = enabled;

		// Without a name, the text after the last dot of the class name is used, so
		// lens.TimeRangeFilter becomes TimeRangeFilter.
		if (name == null) {
			name = this.getClass().getName();
			int index = name.lastIndexOf(".");
			this.name = name.substring(index + 1);
		}
	}

	public AbstractVisualModifier(boolean enabled) {
		this(null, enabled);
	}

	public AbstractVisualModifier() {
		this(true);
	}

	public void propertiesInit() {
		initialEnabled = enabled;
	}

	public void propertiesCanceled() {
		setEnabled(initialEnabled);
	}

	public void propertiesUpdated() {
		// A disabled modifier commits nothing, and a null property array is skipped.
		if (isEnabled()) {
			IModifierProperty[] properties = getProperties();
			if (null != properties) {
				int numProps = properties.length;
				for (int index = 0; index < numProps; index++) {
					if (properties[index].isEnabled())
						properties[index].propertySave();
				}
			}
		}
	}

	public void objectGenerated(IModifierContainer ob) {
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean b) {
		this.enabled = b;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean b) {
		this.editable = b;
		IModifierProperty[] properties = getProperties();
		for (int i = 0; i < properties.length; i++) {
			IModifierProperty property = properties[i];
			property.setEditable(b);
		}
	}

	public boolean wasEnabledLastUpdate() {
		return enabledLastUpdate;
	}

	public void setEnabledLastUpdate(boolean b) {
		this.enabledLastUpdate = b;
	}

	public void configure(IVisualModifierConfig[] config) {
	}

	/**
	* Get the name of the modifier
	*/
	public String getName() {
		return name;
	}

	public String getDescription() {
		return getClass().getName();
	}
}
