/*
 * Holds a single text property naming the thread whose call-graph data should be kept, and exposes
 * its value through getThreadID for callers to filter on. Once its object is generated, the filter
 * locks its property against editing, and a disabled filter removes itself from its container.
 */
package com.melsaro.diagnostics.client.gui.diagram.lens;

import com.melsaro.diagnostics.client.gui.diagram.properties.AbstractVisualModifier;
import com.melsaro.diagnostics.client.gui.diagram.properties.TextProperty;
import com.melsaro.diagnostics.client.gui.diagram.properties.api.IModifierContainer;
import com.melsaro.diagnostics.client.gui.diagram.properties.api.IModifierProperty;
import com.melsaro.diagnostics.client.gui.diagram.properties.api.IVisualModifierConfig;

public class ThreadFilter extends AbstractVisualModifier implements IFilter {

	static final long serialVersionUID = -949561986624764547L;
	private TextProperty threadID = new TextProperty("Thread Name/ID");
	
	public ThreadFilter(boolean enabled) {
		super("Thread Name/ID Filter", enabled);
	}
	
	/**
	* Getter for the properties array
	*/
	public IModifierProperty[] getProperties() {
		// Widens the label column to 60 on every request, before any view is built from this
		// property.
		threadID.setLabelLength(60);
		return new IModifierProperty[] {threadID};
	}

	public void configure(IVisualModifierConfig[] config) {
	}

	public void objectGenerated(IModifierContainer container) {
		setEditable(false);
		if (!isEnabled())
			container.removeModifier(this);
	}

	public void propertiesUpdated() {
		super.propertiesUpdated();
	}

	public void userModifiedVisibility(Object datum, boolean vis) {
	}

	public String getThreadID() {
		return threadID.getValue();
	}

	public String getDescription() {
		return "Filters data out of the call graph which does not occur in the specified Thread's Name or ID.";
	}
}
