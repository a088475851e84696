/*
 * Keeps a set of boolean properties mutually exclusive and remembers the one last switched on as
 * the selection. Each member reports changes through valueChanged, which switches the prior
 * selection off and notifies the group's own listeners. Init, cancel, enable, edit and release
 * calls fan out to every member, and the view stacks the members' radio buttons inside a Swing
 * ButtonGroup with a titled border.
 */
package com.melsaro.diagnostics.client.gui.diagram.properties;

import com.melsaro.diagnostics.client.gui.diagram.properties.api.IModifierProperty;
import com.melsaro.diagnostics.client.gui.diagram.properties.api.IPropertyListener;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class BooleanPropertyGroup extends ModifierProperty 
		implements IPropertyListener {

	static final long serialVersionUID = -9087086419704193675L;
	protected List properties = new ArrayList();
	protected BooleanProperty selected;
	
	public BooleanPropertyGroup(String name) {
		super(name);
	}

	public void propertyInit() {
		Iterator i = properties.iterator();
		while (i.hasNext()) {
			BooleanProperty prop = (BooleanProperty) i.next();
			prop.propertyInit();
		}
	}

	public void propertyCanceled() {
		Iterator i = properties.iterator();
		while (i.hasNext()) {
			BooleanProperty prop = (BooleanProperty) i.next();
			prop.propertyCanceled();
		}
	}	

	public void setEnabled(boolean enabled) {
		Iterator i = properties.iterator();
		while (i.hasNext()) {
			BooleanProperty bp = (BooleanProperty) i.next();
			bp.setEnabled(enabled);
		}
		// super.setEnabled calls updateEnabled, which this class overrides to reach the members,
		// so the titled panel itself is not toggled.
		super.setEnabled(enabled);
	}

	public void setEditable(boolean enabled) {
		Iterator i = properties.iterator();
		while (i.hasNext()) {
			BooleanProperty bp = (BooleanProperty) i.next();
			bp.setEditable(enabled);
		}
		super.setEditable(enabled);
	}

	public void addProperty(BooleanProperty prop) {
		// Duplicates are ignored. A member that is added already on switches all existing members
		// off and becomes the selection; those switch-offs reach valueChanged but change nothing,
		// because the selection stays put.
		if (properties.contains(prop))
			return;
			
		if (prop.getValue()) {
			//turn off all others
			Iterator i = properties.iterator();
			while (i.hasNext()) {
				BooleanProperty bp = (BooleanProperty) i.next();
				bp.setValue(false);
			}
			selected = prop;
		}
		
		properties.add(prop);
		// Listening starts only after the selection is settled, so adding a member fires no group
		// event.
		prop.addListener(this);
	}

	/**
	* Handle state changes in individual boolean properties
	*/
	public void valueChanged(IModifierProperty prop, Object oldValue) {
		// Clicking B while A is selected: selected becomes B and A is set false, and the nested
		// call this triggers sees no change and returns; group listeners then get A as the old
		// value. Switching a member off leaves selected unchanged and fires nothing.
		BooleanProperty bp = (BooleanProperty) prop;
		BooleanProperty prevSelected = getSelectedProperty();
		if (bp.getValue())
			selected = bp;

		if (selected != prevSelected) {
			if (prevSelected != null)
				prevSelected.setValue(false);
			fireValueChanged(prevSelected);
		}
	}

	public BooleanProperty getSelectedProperty() {
		return selected;
	}

	public void setSelectedProperty(String propName, boolean isSelected) {
		Iterator iterator = properties.iterator();
		while (iterator.hasNext()) {
			BooleanProperty prop = (BooleanProperty) iterator.next();
			if (prop.getName().equals(propName)) {
				prop.setValue(isSelected);
				break;
			}
		}
	}

	public void updateEnabled() {
		Iterator i = properties.iterator();
		while (i.hasNext()) {
			BooleanProperty prop = (BooleanProperty) i.next();
			prop.updateEnabled();
		}
	}


	protected JComponent constructComponentView() {
		JPanel groupView = new JPanel();
		ButtonGroup buttonGroup = new ButtonGroup();
		groupView.setLayout(new BoxLayout(groupView, BoxLayout.Y_AXIS));
        Iterator i = properties.iterator();
		while (i.hasNext()) {
			BooleanProperty prop = (BooleanProperty) i.next();
			AbstractButton view = (AbstractButton) prop.getComponentView();
			buttonGroup.add(view);
			groupView.add(view);
		}
		Border lineBorder = BorderFactory.createLineBorder(Color.BLACK);
		groupView.setBorder(BorderFactory.createTitledBorder(lineBorder, name));
		return groupView;
	}
	
	public void releaseComponentView() {
		Iterator i = properties.iterator();
		while (i.hasNext()) {
			BooleanProperty prop  = (BooleanProperty) i.next();
			prop.releaseComponentView();
		}
		super.releaseComponentView();
	}
}
